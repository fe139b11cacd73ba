package com.bririria.amethyst.desktop.service.media

/**
 * What one of [GlobalMediaPlayer]'s players is doing: the media it holds ([url], null when none),
 * whether it plays or waits for data, where it is ([position] as a 0..1 fraction of [duration],
 * [currentTime] and [duration] in milliseconds, a duration of 0 when unknown), its volume (0..1),
 * mute and speed, the picture's [aspectRatio] once known, and the last [error].
 */
data class MediaPlaybackState(
    val url: String? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val position: Float = 0f,
    val duration: Long = 0L,
    val currentTime: Long = 0L,
    val volume: Float = 1f,
    val isMuted: Boolean = false,
    val speed: Float = 1f,
    val aspectRatio: Float? = null,
    val error: String? = null,
)
