/*
 * Keeps one reusable video engine and one audio player for the whole app. Each is driven by a
 * coroutine in a shared scope that opens the media and then republishes the engine's position
 * every 250 ms into a state flow. Starting new media cancels the previous ticker, so at most one
 * ticker per player runs. Audio whose url ChromiumVideoRoute routes goes to a ChromiumMediaSession
 * instead, and the audio controls then act on that session. Fullscreen only turns on while a
 * loaded video without an error is held. Cards register by owner, so a card leaving the screen can
 * pause the video it shows.
 */
package com.bririria.amethyst.desktop.service.media

import androidx.compose.runtime.snapshotFlow
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import io.github.kdroidfilter.composemediaplayer.audio.AudioPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The app's one video player and one audio player, shared by every card that shows media, and the
 * fullscreen presentation of the video. Each player's progress is published as a
 * [MediaPlaybackState]; starting a video or an audio replaces what that player held.
 */
object GlobalMediaPlayer {
    /**
     * Interval between publishes in tick: four state updates a second.
     */
    private const val TICK_MILLIS = 250L

    /**
     * SupervisorJob, so a play coroutine that fails does not cancel the scope and later plays can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Writable from anywhere in the module; observers use the read-only videoState below.
     */
    internal val _videoState = MutableStateFlow(MediaPlaybackState())
    val videoState: StateFlow<MediaPlaybackState> = _videoState.asStateFlow()

    internal val _audioState = MutableStateFlow(MediaPlaybackState())
    val audioState: StateFlow<MediaPlaybackState> = _audioState.asStateFlow()

    /**
     * The fullscreen flag; toggleFullscreen, dropVideo and stopVideo are what change it.
     */
    private val fullscreen = MutableStateFlow(false)

    /** The video engine playing now, null before the first video. */
    @Volatile
    var videoPlayer: VideoPlayerState? = null
        private set

    /** The engine the fullscreen surface draws. */
    val activeVideoPlayerState: VideoPlayerState? get() = videoPlayer

    /**
     * Engines being let go, which pauseAside leaves alone. This player reuses its one engine for every
     * video, so none is ever being retired.
     */
    val retiring: Set<VideoPlayerState> get() = emptySet()

    /** True from a user's pause until the next play. */
    @Volatile
    var videoPauseRequested: Boolean = false
        private set

    /**
     * Created on the first playAudio that is not routed to Chromium, and reused after that.
     */
    private var audioPlayer: AudioPlayer? = null

    /** True while an audio open has been asked for and has not started or failed. */
    @Volatile
    var audioStarting: Boolean = false

    /** The last audio failure, shown in the audio state; cleared by the next play. */
    var audioError: String?
        get() = _audioState.value.error
        set(value) = _audioState.update { if (value == null) it.copy(error = null) else it.copy(error = value, isBuffering = false, isPlaying = false) }

    /**
     * The coroutine that opens and then ticks the current video or audio. Each play cancels and
     * replaces it.
     */
    private var videoTicker: Job? = null
    private var audioTicker: Job? = null

    fun isFullscreen(): StateFlow<Boolean> = fullscreen.asStateFlow()

    /** Enters fullscreen when a video is loaded, or leaves it. */
    fun toggleFullscreen() {
        // Turns on only from off, and only with a url and no error; any call while on turns it
        // off. With no video loaded, the result is false either way.
        fullscreen.update { !it && _videoState.value.url != null && _videoState.value.error == null }
    }

    fun exitFullscreen() {
        fullscreen.value = false
    }

    // ── Video ──

    /**
     * Plays [url] on the video engine, from [startAt] seconds, or, at 0, from where the user left this
     * url before. The url that played before keeps its position for that.
     */
    fun playVideo(
        url: String,
        startAt: Float = 0f,
    ) {
        // The engine is created once and reused for every video. dropVideo clears it after a
        // failed open, so the next play creates a fresh one.
        val player = videoPlayer ?: VideoPlayerState().also { videoPlayer = it }
        val previous = _videoState.value
        // Switching to another url stores the old url's position in milliseconds for
        // restorePosition. Playing the same url again stores nothing.
        previous.url?.let { if (it != url) savedPositions[it] = player.currentTimeMillis }
        videoPauseRequested = false
        // A fresh state for the new url carries over only volume, mute and speed, so the old time,
        // duration, aspect ratio and error disappear at once.
        _videoState.value =
            MediaPlaybackState(url = url, volume = previous.volume, isMuted = previous.isMuted, speed = previous.speed)
        // The old ticker is cancelled so that it stops publishing the previous play's progress.
        videoTicker?.cancel()
        videoTicker =
            scope.launch {
                playVideoBody(player, url, startAt, chosen = true)
                // A failed open leaves no source: fullscreen ends and nothing is left to play.
                if (_videoState.value.error != null) return@launch dropVideo(player)
                // When muted, the stored volume is kept in state and the engine gets 0.
                player.volume = if (previous.isMuted) 0f else previous.volume
                player.playbackSpeed = previous.speed
                player.play()
                tick { publishVideo(player) }
            }
    }

    /** True while a source is being fetched for the video engine. */
    @Volatile
    var videoDownloading: Boolean = false

    /**
     * Positions in milliseconds by url: playVideo writes them when switching away, and
     * restorePosition takes them out.
     */
    private val savedPositions = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Opens [url] on [player], publishing into [state] that it buffers and, on failure, the error.
     * Only absolute addresses with a scheme are opened. False when the open failed.
     */
    suspend fun openSource(
        player: VideoPlayerState,
        url: String,
        state: MutableStateFlow<MediaPlaybackState>,
        source: String = url,
        onDownloading: (Boolean) -> Unit,
    ): Boolean {
        // Every write checks that the url still matches, so an open overtaken by a newer play
        // cannot mark the newer media as buffering or failed.
        state.update { if (it.url == url) it.copy(isBuffering = true, error = null) else it }
        onDownloading(true)
        val opened =
            runCatching {
                // The scheme is checked on url while the engine opens source, which defaults to
                // url. An address like "video.mp4" has no scheme and ends in the error.
                require(java.net.URI(url).scheme != null) { "no scheme" }
                player.openUri(source)
            }
        // Reached whether or not the open threw, because runCatching holds the failure.
        onDownloading(false)
        state.update {
            if (it.url != url) {
                it
            } else {
                it.copy(isBuffering = false, error = if (opened.isFailure) "Can't play this video" else null)
            }
        }
        return opened.isSuccess
    }

    /** Publishes the picture's aspect ratio for [url] once the engine knows the picture's size. */
    suspend fun publishShape(
        player: VideoPlayerState,
        url: String,
    ) {
        // Suspends until width and height are both positive; if a size never arrives, this waits
        // until its coroutine is cancelled.
        snapshotFlow { (player.metadata.width ?: 0) > 0 && (player.metadata.height ?: 0) > 0 }.first(::isTrue)
        _videoState.update { if (it.url == url) it.copy(aspectRatio = player.aspectRatio) else it }
    }

    /**
     * Seeks [player] to where the user left [url], when the user [chosen] it; a video that was not
     * picked by the user starts from the start.
     */
    suspend fun restorePosition(
        player: VideoPlayerState,
        url: String,
        chosen: Boolean,
    ) {
        // The saved position is removed either way, so a video opened without being chosen loses
        // it and starts from the start later as well.
        val saved = savedPositions.remove(url) ?: return
        if (chosen) player.seekTo(saved.toFloat())
    }

    fun toggleVideoPlayPause() {
        val player = videoPlayer ?: return
        if (_videoState.value.url == null) return
        if (player.isPlaying) {
            // Marks a user pause, which stays set until the next play.
            videoPauseRequested = true
            player.pause()
        } else {
            videoPauseRequested = false
            player.play()
        }
        publishVideo(player)
    }

    /** Seeks to [fraction] (0..1) of the video; does nothing while its duration is unknown. */
    fun seekVideo(fraction: Float) {
        val player = videoPlayer ?: return
        val duration = player.durationMillis ?: return
        // A fraction of 0.5 on a 120000 ms video seeks to 60000, and 1.3 is clamped to the end.
        player.seekTo(fraction.coerceIn(0f, 1f) * duration)
        publishVideo(player)
    }

    fun setVideoVolume(volume: Float) {
        val level = volume.coerceIn(0f, 1f)
        // A volume of 0 counts as muted, and any level above 0 clears mute.
        _videoState.update { it.copy(volume = level, isMuted = level == 0f) }
        videoPlayer?.volume = level
    }

    fun toggleVideoMute() {
        val muted = !_videoState.value.isMuted
        _videoState.update { it.copy(isMuted = muted) }
        // Unmuting gives the engine the stored volume again.
        videoPlayer?.volume = if (muted) 0f else _videoState.value.volume
    }

    private fun publishVideo(player: VideoPlayerState) {
        // A player that is no longer current publishes nothing, so a ticker that outlives a
        // dropped engine cannot overwrite the state.
        if (player !== videoPlayer) return
        val duration = player.durationMillis ?: 0L
        val time = player.currentTimeMillis
        // Position is time over duration, clamped to 0..1: 30000 of 120000 ms gives 0.25. An
        // unknown duration publishes 0 for both.
        _videoState.update {
            it.copy(
                isPlaying = player.isPlaying,
                isBuffering = player.isLoading,
                currentTime = time,
                duration = duration,
                position = if (duration > 0L) (time.toFloat() / duration).coerceIn(0f, 1f) else 0f,
            )
        }
    }

    private fun dropVideo(player: VideoPlayerState) {
        fullscreen.value = false
        // The failed engine is disposed and, if it is still current, forgotten.
        player.dispose()
        if (videoPlayer === player) videoPlayer = null
    }

    /** Stops the video and lets it go: nothing is loaded after, and fullscreen ends. */
    fun stopVideo() {
        videoTicker?.cancel()
        // Stopped but not disposed: the engine stays in videoPlayer for the next playVideo.
        videoPlayer?.stop()
        fullscreen.value = false
        // The state goes back to no url and keeps volume, mute and speed.
        _videoState.update { MediaPlaybackState(volume = it.volume, isMuted = it.isMuted, speed = it.speed) }
    }

    /** True when the disk cache holds the start of [url] that the engine's first picture is read from. */
    fun posterBytesHeld(url: String): Boolean {
        val (held, total) = VideoDiskCache.heldStart(url) ?: return false
        // Needs the first 256 KiB, or the whole file when it is shorter. 100 KiB held of a 100 KiB
        // file is enough, 200 KiB of a 10 MB file is not, and a url with nothing cached gives
        // false.
        return held >= minOf(total, POSTER_BYTES)
    }

    private const val POSTER_BYTES = 256L * 1024

    /** The card each owner shows, by the url it shows. */
    private val cards = java.util.concurrent.ConcurrentHashMap<Any, String>()

    /** Notes that [owner]'s card shows [url]. */
    fun attachCard(
        owner: Any,
        url: String,
    ) {
        cards[owner] = url
    }

    /** [owner]'s card leaves the screen: the video it shows stops, unless it went on fullscreen. */
    fun releaseVideoSurface(owner: Any) {
        val url = cards[owner] ?: return
        // Pauses only when this owner's url is the one playing outside fullscreen. The pause goes
        // through toggleVideoPlayPause, so it counts as a user pause.
        if (_videoState.value.url == url && !fullscreen.value && videoPlayer?.isPlaying == true) toggleVideoPlayPause()
    }

    fun detachCard(owner: Any) {
        cards.remove(owner)
    }

    // ── Audio ──

    /** The Chromium engine that plays what [ChromiumVideoRoute] routes to it; set by main(). */
    @Volatile
    var chromiumEngine: com.bririria.amethyst.desktop.napplet.DesktopCefEngine? = null

    /** The Chromium session playing the audio now, when its url goes through Chromium. */
    @Volatile
    var chromiumAudio: ChromiumMediaSession? = null
        private set

    /** Plays [url] on the audio player from the start, or in Chromium when [ChromiumVideoRoute] routes it there. */
    fun playAudio(url: String) {
        // A Chromium session from an earlier play is closed first, whichever route the new url
        // takes.
        chromiumAudio?.close()
        chromiumAudio = null
        val engine = chromiumEngine
        if (engine != null && ChromiumVideoRoute.routes(url)) {
            // The local player is paused, not released, so a later play that is not routed reuses
            // it.
            audioPlayer?.pause()
            val opened = ChromiumMediaSession(engine, url, muted = _audioState.value.isMuted, audioOnly = true).also { chromiumAudio = it }
            _audioState.update { MediaPlaybackState(url = url, isBuffering = true, volume = it.volume, isMuted = it.isMuted) }
            opened.open()
            audioTicker?.cancel()
            // The stored 0..1 volume is scaled to 0..100 and rounded: 0.8 becomes 80.
            audioTicker = scope.launch { playChromiumAudio((_audioState.value.volume * 100).roundToInt(), opened, url) }
            return
        }
        // Created once with its error listener, which is where audio failures come from.
        val player = audioPlayer ?: AudioPlayer(AudioErrorListener()).also { audioPlayer = it }
        _audioState.update { MediaPlaybackState(url = url, isBuffering = true, volume = it.volume, isMuted = it.isMuted) }
        audioTicker?.cancel()
        audioTicker =
            scope.launch {
                openAudio(player, url)
                tick { publishAudio(player) }
            }
    }

    /** Opens [url] on [player] and starts it; a failure lands in the audio state through its error listener. */
    suspend fun openAudio(
        player: AudioPlayer,
        url: String,
    ) {
        // Set before play and checked after it. If something cleared the flag during the open, the
        // volume and the first publish are skipped.
        audioStarting = true
        player.play(url)
        if (audioStarting) {
            audioStarting = false
            player.volume = if (_audioState.value.isMuted) 0f else _audioState.value.volume
            publishAudio(player)
        }
    }

    fun toggleAudioPlayPause() {
        // With a Chromium session, that session is toggled from its own clock: paused means play,
        // playing means pause. The local player is left alone.
        chromiumAudio?.let { return it.setPlaying(it.clock.value.paused) }
        val player = audioPlayer ?: return
        if (player.isPlaying) player.pause() else player.resume()
        publishAudio(player)
    }

    /** Seeks to [fraction] (0..1) of the audio; does nothing while its duration is unknown. */
    fun seekAudio(fraction: Float) {
        // With a Chromium session, the fraction is applied to that session's clock duration.
        chromiumAudio?.let { return it.seekTo((fraction.coerceIn(0f, 1f) * it.clock.value.durationMillis).toLong()) }
        val player = audioPlayer ?: return
        val duration = player.durationMillis ?: return
        // Launched in the scope because seekAudioTo suspends.
        scope.launch { seekAudioTo(player, (fraction.coerceIn(0f, 1f) * duration).toLong()) }
    }

    suspend fun seekAudioTo(
        player: AudioPlayer,
        startMillis: Long,
    ) {
        player.seekTo(startMillis)
        publishAudio(player)
    }

    private fun publishAudio(player: AudioPlayer) {
        // A replaced player, or one holding no url, publishes nothing, so the state is not
        // blanked.
        if (player !== audioPlayer || player.url == null) return
        val duration = player.durationMillis ?: 0L
        val time = player.currentPositionMillis
        // Any publish from the player clears buffering, which playAudio set when the open began.
        _audioState.update {
            it.copy(
                url = player.url,
                isPlaying = player.isPlaying,
                isBuffering = false,
                currentTime = time,
                duration = duration,
                position = if (duration > 0L) (time.toFloat() / duration).coerceIn(0f, 1f) else 0f,
            )
        }
    }

    private suspend fun tick(publish: () -> Unit) {
        // Runs until the ticker's job is cancelled; delay also throws on cancellation, so a
        // cancelled ticker never publishes again.
        while (kotlinx.coroutines.currentCoroutineContext().isActive) {
            delay(TICK_MILLIS)
            publish()
        }
    }
}
