/*
 * Renders the three relay-membership cards in one Column and checks what they show: the count of
 * distinct, well-formed members in a list event, the header and shortened key of an added-member
 * event, and role chips sorted by their order value. Events are built by signing with a throwaway
 * relay key and parsing the JSON back, so each arrives as the typed class that its card takes.
 */
package com.bririria.amethyst.commons.nip43RelayMembers

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.nip43RelayMembers.ui.RelayAddMemberCard
import com.bririria.amethyst.commons.nip43RelayMembers.ui.RelayMembershipListCard
import com.bririria.amethyst.commons.nip43RelayMembers.ui.RelayRoleChips
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip43RelayMembers.addMember.RelayAddMemberEvent
import com.bririria.quartz.nip43RelayMembers.list.RelayMembershipListEvent
import com.bririria.quartz.nip43RelayMembers.roles.RelayRole
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RelayMemberCardsTest {
    /**
     * Every event in this test is signed by this key.
     */
    private val relay = NostrSignerInternal(KeyPair())
    /**
     * 64 hex characters each, the length of a valid key.
     */
    private val alice = "a".repeat(64)
    private val bob = "b".repeat(64)

    /**
     * Round-trips through JSON so that fromJson yields the class for the kind; the cast fails if
     * it does not. created_at is fixed at 10.
     */
    private inline fun <reified T : Event> parse(
        kind: Int,
        tags: Array<Array<String>>,
    ): T = Event.fromJson(relay.signSync<Event>(10, kind, tags, "").toJson()) as T

    @Test
    fun relayMemberEventsShowTheirMembersAndRolesSortByOrder() =
        runUiTest {
            // A repeated member and a malformed key are not counted.
            val list = parse<RelayMembershipListEvent>(13534, arrayOf(arrayOf("-"), arrayOf("member", alice), arrayOf("member", bob), arrayOf("member", alice), arrayOf("member", "xyz")))
            val added = parse<RelayAddMemberEvent>(8000, arrayOf(arrayOf("p", alice)))
            // Given out of order: order null, 2 and 1.
            val roles = listOf(RelayRole("z", order = null), RelayRole("mod", label = "Moderator", order = 2), RelayRole("admin", label = "Admin", order = 1))

            setContent {
                Column {
                    RelayMembershipListCard(list)
                    RelayAddMemberCard(added)
                    RelayRoleChips(roles)
                }
            }
            onNodeWithText("2 members").assertExists()
            onNodeWithText("Member added").assertExists()
            // The added key is shown as its first 16 characters followed by "...".
            onNodeWithText("aaaaaaaaaaaaaaaa...").assertExists()
            // Reads each matching node's text in tree order, which is the order in which the chips
            // are drawn.
            val order = onAllNodes(hasText("Admin") or hasText("Moderator") or hasText("z")).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            // Ascending order, with the role that has no order last.
            assertEquals(listOf("Admin", "Moderator", "z"), order)
        }
}
