/*
 * Defines design-time Compose previews that render RelayMemberEventCard and RelayRoleChips with
 * fixed sample values: one preview per membership event kind, plus one for the role chips. Each
 * function is private and passes only literals, so they share no state and need no call order.
 */
package com.bririria.amethyst.commons.nip43RelayMembers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.quartz.nip43RelayMembers.roles.RelayRole

/**
 * Previews for the NIP-43 relay membership event cards.
 */
@Preview
@Composable
private fun RelayMembershipListPreview() {
    RelayMemberEventCard(
        icon = MaterialSymbols.People,
        kindLabel = "Relay membership list",
        target = "42 members",
    )
}

@Preview
@Composable
private fun RelayRoleChipsPreview() {
    // The three roles give two fully populated entries and one built from a name alone, so the
    // chips appear both with and without the fields the constructor fills by default.
    RelayRoleChips(
        roles =
            listOf(
                RelayRole(name = "28b7e50f", description = "king", kind = 37, count = 1),
                RelayRole(name = "mod", description = "moderator", kind = 200, count = 2),
                RelayRole(name = "plain"),
            ),
    )
}

@Preview
@Composable
private fun MemberAddedPreview() {
    RelayMemberEventCard(
        icon = MaterialSymbols.PersonAdd,
        kindLabel = "Member added to relay",
        target = "a1b2c3d4e5f6a7b8...",
    )
}

@Preview
@Composable
private fun MemberRemovedPreview() {
    RelayMemberEventCard(
        icon = MaterialSymbols.PersonRemove,
        kindLabel = "Member removed from relay",
        target = "a1b2c3d4e5f6a7b8...",
    )
}

@Preview
@Composable
private fun RelayJoinRequestPreview() {
    // A null target previews the card when there is no target, as the leave request below also
    // does.
    RelayMemberEventCard(
        icon = MaterialSymbols.PersonAdd,
        kindLabel = "Relay join request",
        target = null,
    )
}

@Preview
@Composable
private fun RelayLeaveRequestPreview() {
    RelayMemberEventCard(
        icon = MaterialSymbols.AutoMirrored.ExitToApp,
        kindLabel = "Relay leave request",
        target = null,
    )
}
