/*
 * Makes the same cache call as consumeTrackCover: the track event goes to justConsume, result
 * returned unchanged.
 */
package com.bririria.amethyst.commons.ui.note.types

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.music.track.MusicTrackEvent

suspend fun consumeTrackExplicitPreview(event: MusicTrackEvent): Boolean = LocalCache.justConsume(event, null, true)
