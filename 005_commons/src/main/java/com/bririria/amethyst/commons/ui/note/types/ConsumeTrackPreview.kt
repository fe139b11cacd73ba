/*
 * Forwards a track event to the local cache, exactly as consumeTrackCover and
 * consumeTrackExplicitPreview do.
 */
package com.bririria.amethyst.commons.ui.note.types

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.music.track.MusicTrackEvent

suspend fun consumeTrackPreview(event: MusicTrackEvent): Boolean = LocalCache.justConsume(event, null, true)
