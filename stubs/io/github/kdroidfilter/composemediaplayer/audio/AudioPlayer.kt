// Stand-in for the ComposeMediaPlayer library's audio player (io.github.kdroidfilter.composemediaplayer.audio),
// which is not served on Maven Central. It plays no sound: it keeps the url, whether it plays, a position that
// advances with a clock while playing, and the volume; the duration is unknown (null). An http(s) file it
// can't open (an error status, or no answer) is reported to the error listener instead of played.
package io.github.kdroidfilter.composemediaplayer.audio

/** Told when playback fails. */
interface ErrorListener {
    fun onError(message: String?)
}

class AudioPlayer(
    private val errorListener: ErrorListener? = null,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    var url: String? = null
        private set
    var isPlaying: Boolean = false
        private set
    var volume: Float = 1f
    val durationMillis: Long? get() = null

    private var basePosition = 0L
    private var playingSince = 0L

    val currentPositionMillis: Long
        get() = if (isPlaying) basePosition + (clockMillis() - playingSince) else basePosition

    /** Opens [uri] and starts playing it from the start; a blank url is reported to the error listener. */
    fun play(uri: String) {
        if (uri.isBlank()) {
            errorListener?.onError("No audio address")
            return
        }
        // As a real player does, it opens the file first: one it can't open is reported, not played.
        openFailure(uri)?.let {
            // What played before is let go, as the player moved on to the file it can't open.
            stop()
            errorListener?.onError(it)
            return
        }
        url = uri
        basePosition = 0L
        playingSince = clockMillis()
        isPlaying = true
    }

    fun pause() {
        if (!isPlaying) return
        basePosition = currentPositionMillis
        isPlaying = false
    }

    fun resume() {
        if (url == null || isPlaying) return
        playingSince = clockMillis()
        isPlaying = true
    }

    fun seekTo(positionMillis: Long) {
        basePosition = positionMillis.coerceAtLeast(0L)
        playingSince = clockMillis()
    }

    fun stop() {
        pause()
        basePosition = 0L
        url = null
    }

    private fun openFailure(uri: String): String? {
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) return null
        return try {
            val connection = java.net.URI(uri).toURL().openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Range", "bytes=0-0")
            val code = connection.responseCode
            connection.disconnect()
            if (code >= 400) "Can't open this audio (HTTP $code)" else null
        } catch (e: java.io.IOException) {
            "Can't open this audio (${e.message})"
        }
    }
}
