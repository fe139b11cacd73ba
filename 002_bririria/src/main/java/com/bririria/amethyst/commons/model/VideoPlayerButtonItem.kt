package com.bririria.amethyst.commons.model

import kotlinx.serialization.Serializable

// A single video player button item with action and location.
@Serializable
data class VideoPlayerButtonItem(
    val action: VideoPlayerAction,
    val location: VideoButtonLocation = VideoButtonLocation.OverflowMenu,
)
