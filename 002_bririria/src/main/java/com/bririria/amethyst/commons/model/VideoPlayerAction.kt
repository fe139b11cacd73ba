package com.bririria.amethyst.commons.model

import kotlinx.serialization.Serializable

/** What a video player's button does: the video card's and the now-playing bar's buttons. */
@Serializable
enum class VideoPlayerAction {
    Mute,
    FullScreen,
    Save,
    OpenInDefaultPlayer,
}

/** Where a video player's button sits: on the controls over the video, or in its overflow menu. */
@Serializable
enum class VideoButtonLocation {
    Controls,
    OverflowMenu,
}
