/*
 * Passes a playlist event to LocalCache.justConsume with the same null and true arguments as
 * consumePlaylistCollaborativePrivate.
 */
package com.bririria.amethyst.commons.ui.note.types

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.music.playlist.MusicPlaylistEvent

suspend fun consumePlaylistCover(event: MusicPlaylistEvent): Boolean = LocalCache.justConsume(event, null, true)
