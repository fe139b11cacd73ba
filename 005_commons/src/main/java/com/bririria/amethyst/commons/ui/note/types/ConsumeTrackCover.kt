/*
 * Forwards a music track event to LocalCache.justConsume and returns that suspending call's
 * Boolean result.
 */
package com.bririria.amethyst.commons.ui.note.types

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.music.track.MusicTrackEvent

suspend fun consumeTrackCover(event: MusicTrackEvent): Boolean = LocalCache.justConsume(event, null, true)
