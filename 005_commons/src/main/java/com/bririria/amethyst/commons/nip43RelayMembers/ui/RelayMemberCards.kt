/*
 * Renders relay membership events as small cards and relay roles as colored chips. Each public
 * card composable works out a title and an optional subtitle, from its event or from nothing for
 * join and leave requests. It hands them to the private RelayMemberEventCard, which puts an icon
 * beside a bold title and a muted subtitle. Values derived from the event are wrapped in remember,
 * keyed on their input, so they are only recomputed when that input changes. RelayRoleChips sorts
 * the roles and emits one RelayRoleChip per role, and each chip takes its colors from the role's
 * hue or from the theme.
 */
package com.bririria.amethyst.commons.nip43RelayMembers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.relay_join_request
import com.bririria.amethyst.commons.resources.relay_leave_request
import com.bririria.amethyst.commons.resources.relay_member_added
import com.bririria.amethyst.commons.resources.relay_member_removed
import com.bririria.amethyst.commons.resources.relay_members_added
import com.bririria.amethyst.commons.resources.relay_members_count
import com.bririria.amethyst.commons.resources.relay_members_removed
import com.bririria.amethyst.commons.resources.relay_membership_list
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.ThemeComparisonColumn
import com.bririria.quartz.nip43RelayMembers.addMember.RelayAddMemberEvent
import com.bririria.quartz.nip43RelayMembers.list.RelayMembershipListEvent
import com.bririria.quartz.nip43RelayMembers.removeMember.RelayRemoveMemberEvent
import com.bririria.quartz.nip43RelayMembers.roles.RelayRole

@Composable
fun RelayMembershipListCard(event: RelayMembershipListEvent) {
    // The count is cached per event and is recomputed only when a different event is passed in.
    val memberCount = remember(event) { event.members().size }

    RelayMemberEventCard(
        icon = MaterialSymbols.People,
        title = stringRes(Res.string.relay_membership_list),
        subtitle = stringRes(Res.string.relay_members_count, memberCount),
    )
}

@Composable
fun RelayAddMemberCard(event: RelayAddMemberEvent) {
    val members = remember(event) { event.memberPubKeys() }
    // The singular title is used only for exactly one member. An empty list falls into the plural
    // branch with a count of 0.
    val title =
        if (members.size == 1) {
            stringRes(Res.string.relay_member_added)
        } else {
            stringRes(Res.string.relay_members_added, members.size)
        }

    val subtitle =
        remember(members) {
            // Each pubkey keeps its first 16 characters plus "...", even when it is shorter, so
            // "a1b2c3d4e5f67890abcd" becomes "a1b2c3d4e5f67890...". An empty list gives an empty
            // string, which is still shown as a blank subtitle rather than hidden.
            members.joinToString(", ") { it.take(16) + "..." }
        }

    RelayMemberEventCard(
        icon = MaterialSymbols.PersonAdd,
        title = title,
        subtitle = subtitle,
    )
}

@Composable
fun RelayRemoveMemberCard(event: RelayRemoveMemberEvent) {
    val members = remember(event) { event.memberPubKeys() }
    // This mirrors the add card: exactly one member gets the singular removal title, and any other
    // count, 0 included, gets the plural one.
    val title =
        if (members.size == 1) {
            stringRes(Res.string.relay_member_removed)
        } else {
            stringRes(Res.string.relay_members_removed, members.size)
        }

    val subtitle =
        remember(members) {
            // Uses the same 16-character truncation as the add card, keyed on the member list.
            members.joinToString(", ") { it.take(16) + "..." }
        }

    RelayMemberEventCard(
        icon = MaterialSymbols.PersonRemove,
        title = title,
        subtitle = subtitle,
    )
}

@Composable
fun RelayJoinRequestCard() {
    // A null subtitle makes RelayMemberEventCard skip the second Text, so only the icon and title
    // are shown.
    RelayMemberEventCard(
        icon = MaterialSymbols.PersonAdd,
        title = stringRes(Res.string.relay_join_request),
        subtitle = null,
    )
}

@Composable
fun RelayLeaveRequestCard() {
    RelayMemberEventCard(
        icon = MaterialSymbols.AutoMirrored.ExitToApp,
        title = stringRes(Res.string.relay_leave_request),
        subtitle = null,
    )
}

@Suppress("ktlint:standard:function-naming")
@Composable
fun RelayRoleChips(
    roles: List<RelayRole>,
    modifier: Modifier = Modifier,
) {
    // An empty list returns before anything is composed, so no empty FlowRow takes up layout
    // space.
    if (roles.isEmpty()) return
    val sorted =
        remember(roles) {
            // Sorts by ascending order, with a null order counted as Int.MAX_VALUE so those roles
            // come last. Ties are broken by label, or by id when the label is null. For example,
            // orders 2 "Mod", null "Guest" and 1 "Admin" sort to Admin, Mod, Guest.
            roles.sortedWith(compareBy({ it.order ?: Int.MAX_VALUE }, { it.label ?: it.id }))
        }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // FlowRow wraps chips onto new lines when the width runs out, keeping 4dp gaps in both
        // directions.
        sorted.forEach { role -> RelayRoleChip(role) }
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable
fun RelayRoleChip(role: RelayRole) {
    val hue = role.color
    // A custom background is used only when color is non-null and passes RelayRole.isValidHue. The
    // value is treated as the hue in degrees, with saturation fixed at 0.45 and value at 0.85, so
    // 150 gives a light green. Otherwise the chip falls back to the theme's secondaryContainer.
    val bg =
        if (hue != null && RelayRole.isValidHue(hue)) {
            Color.hsv(hue.toFloat(), 0.45f, 0.85f)
        } else {
            MaterialTheme.colorScheme.secondaryContainer
        }
    // Uses the same test as the background, so a hued chip always gets black text and a fallback
    // chip always gets the matching onSecondaryContainer color.
    val fg =
        if (hue != null && RelayRole.isValidHue(hue)) {
            Color.Black
        } else {
            MaterialTheme.colorScheme.onSecondaryContainer
        }
    // The label falls back to the role id. RoundedCornerShape(50) rounds the corners by 50
    // percent, giving a pill shape, and maxLines keeps each chip on one line.
    Text(
        text = role.label ?: role.id,
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(bg)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = fg,
        maxLines = 1,
    )
}

@Composable
private fun RelayMemberEventCard(
    icon: MaterialSymbol,
    title: String,
    subtitle: String?,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the icon as decorative, so the title Text carries
            // the meaning for accessibility.
            Icon(
                symbol = icon,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
                contentDescription = null,
            )
            Column {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                // Only a null subtitle is omitted. An empty string still composes an empty Text.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// region Previews

@Suppress("ktlint:standard:function-naming")
@Preview
@Composable
private fun RelayMembershipListCardPreview() {
    // The preview builds the card straight from fixed strings and a sample count of 12, rather
    // than from an event.
    ThemeComparisonColumn {
        RelayMemberEventCard(
            icon = MaterialSymbols.People,
            title = stringRes(Res.string.relay_membership_list),
            subtitle = stringRes(Res.string.relay_members_count, 12),
        )
    }
}

@Suppress("ktlint:standard:function-naming")
@Preview
@Composable
private fun RelayRoleChipsPreview() {
    ThemeComparisonColumn {
        // The sample roles carry orders 1 to 3 and valid-looking hues, so every chip takes the
        // hued HSV branch.
        val roles =
            listOf(
                RelayRole("admin", label = "Admin", order = 1, color = 0),
                RelayRole("mod", label = "Moderator", order = 2, color = 50),
                RelayRole("member", label = "Member", order = 3, color = 150),
            )
        RelayRoleChips(roles)
    }
}

@Suppress("ktlint:standard:function-naming")
@Preview
@Composable
private fun RelayAddMemberCardPreview() {
    ThemeComparisonColumn {
        // The subtitle is written already truncated, in the same form RelayAddMemberCard would
        // produce.
        RelayMemberEventCard(
            icon = MaterialSymbols.PersonAdd,
            title = stringRes(Res.string.relay_member_added),
            subtitle = "a1b2c3d4e5f67890...",
        )
    }
}

@Suppress("ktlint:standard:function-naming")
@Preview
@Composable
private fun RelayRemoveMemberCardPreview() {
    ThemeComparisonColumn {
        RelayMemberEventCard(
            icon = MaterialSymbols.PersonRemove,
            title = stringRes(Res.string.relay_member_removed),
            subtitle = "a1b2c3d4e5f67890...",
        )
    }
}

@Suppress("ktlint:standard:function-naming")
@Preview
@Composable
private fun RelayJoinRequestCardPreview() {
    ThemeComparisonColumn {
        // Passes a null subtitle to preview the title-only layout.
        RelayMemberEventCard(
            icon = MaterialSymbols.PersonAdd,
            title = stringRes(Res.string.relay_join_request),
            subtitle = null,
        )
    }
}

@Suppress("ktlint:standard:function-naming")
@Preview
@Composable
private fun RelayLeaveRequestCardPreview() {
    ThemeComparisonColumn {
        RelayMemberEventCard(
            icon = MaterialSymbols.AutoMirrored.ExitToApp,
            title = stringRes(Res.string.relay_leave_request),
            subtitle = null,
        )
    }
}

// endregion
