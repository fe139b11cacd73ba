/*
 * Returns true when the given video player state is null.
 */
package com.bririria.amethyst.desktop.ui.media

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

fun isVideoPlayerStateNull(it: VideoPlayerState?) = it == null
