/*
 * Maps each emitted map of players to the state registered for one surface owner, emitting null
 * when it has no entry.
 */
package com.bririria.amethyst.desktop.ui.media

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun surfaceOwnerPlayerStates(
    players: Flow<Map<Any, VideoPlayerState>>,
    surfaceOwner: Any,
) = players.map { it[surfaceOwner] }
