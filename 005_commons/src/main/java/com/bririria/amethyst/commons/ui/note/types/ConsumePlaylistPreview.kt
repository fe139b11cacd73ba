package com.bririria.amethyst.commons.ui.note.types

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.music.playlist.MusicPlaylistEvent
import com.bririria.quartz.experimental.music.track.MusicTrackEvent

/**
 * Consumes every track into the cache first, then the playlist itself,
 * returning the result of consuming the playlist.
 */
suspend fun consumePlaylistPreview(
    event: MusicPlaylistEvent,
    tracks: List<MusicTrackEvent>,
): Boolean {
    // Each track's result is discarded, and an empty list consumes only the playlist.
    tracks.forEach { LocalCache.justConsume(it, null, true) }
    return LocalCache.justConsume(event, null, true)
}
