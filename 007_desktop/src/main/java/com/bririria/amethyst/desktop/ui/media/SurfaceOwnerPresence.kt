/*
 * Turns each emitted player map into a flag saying whether the given surface owner has an entry.
 */
package com.bririria.amethyst.desktop.ui.media

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun surfaceOwnerPresence(
    players: Flow<Map<Any, VideoPlayerState>>,
    surfaceOwner: Any,
) = players.map { it.containsKey(surfaceOwner) }
