package com.bririria.amethyst.desktop.ui.media

import com.bririria.amethyst.desktop.service.media.MediaPlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Flow of "has a URL" flag, telling whether media is loaded.
 */
fun Flow<MediaPlaybackState>.hasNowPlayingUrl(): Flow<Boolean> = map { it.url != null }
