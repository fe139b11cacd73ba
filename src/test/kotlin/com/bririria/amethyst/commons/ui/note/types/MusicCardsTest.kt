/*
 * Checks the music note cards: a playlist event and one of its tracks are signed with a fresh key,
 * fed into the shared LocalCache, and the playlist's NoteCompose card is searched for the texts it
 * must show, while a plain unit test covers formatTrackDuration. The events must be consumed
 * before setContent, because the card looks the playlist up in the cache by its address.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.testing.runUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MusicCardsTest {
    private val author = NostrSignerInternal(KeyPair())

    /**
     * Round-trips the signed event through toJson and Event.fromJson, so the cache gets a plain
     * Event built from JSON, and the fixed created_at gives every event in a test the same
     * timestamp.
     */
    private fun event(
        kind: Int,
        content: String,
        vararg tags: Array<String>,
    ): Event = Event.fromJson(author.signSync<Event>(1_700_000_000, kind, arrayOf(*tags), content).toJson())

    @Test
    fun aPlaylistListsItsLoadedTracksAndCountsTheMissingOnes() =
        runUiTest {
            val track =
                event(
                    31337,
                    "",
                    arrayOf("d", "t1"),
                    arrayOf("title", "Night Drive"),
                    arrayOf("c", "Neon Rider", "artist"),
                    arrayOf("c", "synthwave", "genre"),
                    arrayOf("duration", "245"),
                    arrayOf("explicit", "true"),
                )
            // The two a tags point at tracks by kind, author and d tag: the first at the track
            // above, the second at a d tag that has no event, so the card counts 2 tracks but can
            // load only one.
            val playlist =
                event(
                    30037,
                    "Songs for the road",
                    arrayOf("d", "p1"),
                    arrayOf("title", "Road Trip"),
                    arrayOf("a", "31337:${author.pubKey}:t1"),
                    arrayOf("a", "31337:${author.pubKey}:not-published"),
                    arrayOf("collaborative", "true"),
                )
            // Both events go into the cache before rendering, because the track's row can only be
            // filled from a cached event.
            listOf(track, playlist).forEach { LocalCache.justConsume(it, null, true) }
            val accountViewModel = mockAccountViewModel()
            setContent { Column { NoteCompose(LocalCache.getAddressableNoteIfExists(LocalCache.addressOf(playlist)!!)!!, accountViewModel, EmptyNav()) } }

            onNodeWithText("Road Trip").assertExists()
            onNodeWithText("2 tracks").assertExists()
            onNodeWithText("Collaborative").assertExists()
            onNodeWithText("Night Drive").assertExists()
            onNodeWithText("Neon Rider").assertExists()
            // Comes from the track's explicit tag, and the artist line above comes from its c tag
            // with the artist role.
            onNodeWithText("Explicit").assertExists()
            // 245 seconds is 4 minutes and 5 seconds, so it reads as 4:05.
            onNodeWithText("4:05").assertExists()
            // The reference to not-published has no event in the cache, so it is counted here and
            // not drawn as a row.
            onNodeWithText("1 track not loaded").assertExists()
        }

    @Test
    fun trackLengthsReadAsMinutesOrHours() {
        // Seconds are always two digits. Below an hour there is no hour field (3599 = 59·60 + 59
        // gives 59:59), while 3601 = 1 h 0 min 1 s gets a padded minute field.
        assertEquals("0:07", formatTrackDuration(7))
        assertEquals("59:59", formatTrackDuration(3599))
        assertEquals("1:00:01", formatTrackDuration(3601))
    }
}
