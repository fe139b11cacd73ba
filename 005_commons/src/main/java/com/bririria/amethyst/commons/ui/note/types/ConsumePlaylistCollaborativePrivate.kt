/*
 * Hands a music playlist event to the local cache and returns the Boolean that the cache call
 * reports.
 */
package com.bririria.amethyst.commons.ui.note.types

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.music.playlist.MusicPlaylistEvent

suspend fun consumePlaylistCollaborativePrivate(event: MusicPlaylistEvent): Boolean = LocalCache.justConsume(event, null, true)
