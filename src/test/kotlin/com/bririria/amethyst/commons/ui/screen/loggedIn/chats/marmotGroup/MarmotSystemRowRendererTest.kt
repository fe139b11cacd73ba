/*
 * Checks MarmotSystemRowRenderer, which claims Marmot system-event notes and draws a one-line
 * caption for each. Notes are built by hand with a fixed id, an empty signature and the tags from
 * MarmotSystemEvent.tags, then rendered in one column so that their captions can be found by text.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.marmot.foundation.appEvents.MarmotSystemEvent
import com.bririria.marmot.foundation.appEvents.MarmotSystemType
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.testing.runUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MarmotSystemRowRendererTest {
    /**
     * Keys of one repeated digit, 64 hex characters long; when a name is unknown only the first 8
     * digits show, so the subject appears as 22222222.
     */
    private val actor = "1".repeat(64)
    private val subject = "2".repeat(64)

    /**
     * The id repeats n 64 times (3 gives 333…3). An empty pubKey stays on the event, but the
     * author user is created under 64 zeros, which gives the caption with no actor.
     */
    private fun note(
        n: Int,
        pubKey: String,
        tags: Array<Array<String>>,
        content: String = "",
        kind: Int = MarmotSystemEvent.KIND,
    ) = Note(n.toString().repeat(64)).apply { loadEvent(Event(idHex, pubKey, 1, kind, tags, content, ""), LocalCache.getOrCreateUser(pubKey.ifEmpty { "0".repeat(64) })) }

    @Test
    fun captionsNameActorAndSubjectOrFallBack() =
        runUiTest {
            val renderer = MarmotSystemRowRenderer(mockAccountViewModel())
            val notes =
                listOf(
                    note(3, actor, MarmotSystemEvent.tags(MarmotSystemType.ADMIN_REMOVED, subject)),
                    note(4, "", MarmotSystemEvent.tags(MarmotSystemType.ADMIN_REMOVED, subject)),
                    note(5, actor, MarmotSystemEvent.tags(MarmotSystemType.MEMBER_ADDED), "hidden row"),
                    note(6, actor, MarmotSystemEvent.tags(MarmotSystemType.GROUP_RENAMED), "the event's own text"),
                    note(7, actor, MarmotSystemEvent.tags(MarmotSystemType.GROUP_RENAMED, name = "Trip")),
                    note(8, actor, arrayOf(arrayOf("type", "unknown")), "unknown type"),
                )
            // Every note of MarmotSystemEvent.KIND is claimed, even one of an unknown type, while
            // a kind 9 note is not.
            assertTrue(notes.all { renderer.claims(it) })
            assertFalse(renderer.claims(note(9, actor, emptyArray(), "chat", kind = 9)))
            setContent { Column { notes.forEach { renderer.Render(it) } } }
            // A user the cache knows goes by its display name; an unknown one by the key's first 8 hex digits.
            val a = LocalCache.getUserIfExists(actor)!!.toBestDisplayName()
            // An actor and a subject give the active caption, naming both.
            onNodeWithText("$a removed 22222222 as admin").assertExists()
            // With no author key, the caption leaves the actor out and puts the subject first.
            onNodeWithText("22222222 is no longer an admin").assertExists()
            // A rename without a name falls back to the event's own content.
            onNodeWithText("the event's own text").assertExists()
            onNodeWithText("$a renamed the group to Trip").assertExists()
            // Neither the content of the MEMBER_ADDED note nor that of the unknown type appears on
            // screen.
            assertEquals(0, onAllNodesWithText("hidden row").fetchSemanticsNodes().size + onAllNodesWithText("unknown type").fetchSemanticsNodes().size)
        }
}
