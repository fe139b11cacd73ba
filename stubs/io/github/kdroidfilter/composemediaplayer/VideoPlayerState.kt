// Stand-in for the ComposeMediaPlayer library's VideoPlayerState (io.github.kdroidfilter.composemediaplayer),
// which is not served on Maven Central. It decodes nothing: it keeps the opened url, whether it plays, a
// position that advances with a clock while playing, volume and speed. The duration is unknown (null). As a
// player does, it first reads an http(s) file's first byte: a file that answers an error status or nothing
// fails the open (an IOException).
package io.github.kdroidfilter.composemediaplayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Size of the opened media; unknown (null) here, since nothing is decoded. */
class VideoMetadata(
    val width: Int? = null,
    val height: Int? = null,
)

class VideoPlayerState(
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {
    var url: String? by mutableStateOf(null)
        private set
    var hasMedia: Boolean by mutableStateOf(false)
        private set
    /**
     * Nothing here sets isLoading, so it stays false even while openUri waits on the network,
     * unlike the library's player, which reports loading while media opens.
     */
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var isPlaying: Boolean by mutableStateOf(false)
        private set
    var volume: Float by mutableFloatStateOf(1f)
    var playbackSpeed: Float by mutableFloatStateOf(1f)
    val metadata: VideoMetadata = VideoMetadata()
    /**
     * The ratio is fixed at 16:9 whatever the media, while the library's player reports the ratio
     * of the decoded video.
     */
    val aspectRatio: Float get() = 16f / 9f

    /** Unknown without decoding. */
    val durationMillis: Long? get() = null

    private var basePosition = 0L
    private var playingSince = 0L

    val currentTimeMillis: Long
        get() = if (isPlaying) basePosition + ((clockMillis() - playingSince) * playbackSpeed).toLong() else basePosition

    fun openUri(uri: String) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            val connection = java.net.URI(uri).toURL().openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Range", "bytes=0-0")
            val code = connection.responseCode
            if (code < 400) connection.inputStream.use { it.read() }
            connection.disconnect()
            if (code >= 400) throw java.io.IOException("Can't open $uri: HTTP $code")
        }
        url = uri
        basePosition = 0L
        isPlaying = false
        hasMedia = true
    }

    fun play() {
        if (!hasMedia || isPlaying) return
        playingSince = clockMillis()
        isPlaying = true
    }

    fun pause() {
        if (!isPlaying) return
        basePosition = currentTimeMillis
        isPlaying = false
    }

    fun stop() {
        pause()
        basePosition = 0L
    }

    /** Moves the clock to [positionMillis]. */
    fun seekTo(positionMillis: Float) {
        basePosition = positionMillis.toLong().coerceAtLeast(0L)
        playingSince = clockMillis()
    }

    fun dispose() {
        stop()
        url = null
        hasMedia = false
    }
}
