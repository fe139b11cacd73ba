// Stand-in for the ComposeMediaPlayer library's VideoPlayerState (io.github.kdroidfilter.composemediaplayer),
// which is not served on Maven Central. It decodes nothing: it keeps the opened url, whether it plays, a
// position that advances with a clock while playing, volume and speed. The duration is unknown (null).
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
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var isPlaying: Boolean by mutableStateOf(false)
        private set
    var volume: Float by mutableFloatStateOf(1f)
    var playbackSpeed: Float by mutableFloatStateOf(1f)
    val metadata: VideoMetadata = VideoMetadata()
    val aspectRatio: Float get() = 16f / 9f

    /** Unknown without decoding. */
    val durationMillis: Long? get() = null

    private var basePosition = 0L
    private var playingSince = 0L

    val currentTimeMillis: Long
        get() = if (isPlaying) basePosition + ((clockMillis() - playingSince) * playbackSpeed).toLong() else basePosition

    fun openUri(uri: String) {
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
