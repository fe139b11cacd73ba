/*
 * Shows chat notes of kind 1210 as a centered one-line caption. `claims` selects the notes, and
 * `Render` parses each event into a `MarmotSystemEvent` once per event id. `caption` then turns
 * that event into a localized sentence, resolving actor and subject keys to display names through
 * `LocalCache`. Two-party events use the active wording when the actor is known and the passive
 * wording otherwise. A note that does not parse, or whose caption comes out empty, draws nothing
 * at all.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marmot_system_admin_added
import com.bririria.amethyst.commons.resources.marmot_system_admin_added_passive
import com.bririria.amethyst.commons.resources.marmot_system_admin_removed
import com.bririria.amethyst.commons.resources.marmot_system_admin_removed_passive
import com.bririria.amethyst.commons.resources.marmot_system_avatar_changed
import com.bririria.amethyst.commons.resources.marmot_system_avatar_changed_passive
import com.bririria.amethyst.commons.resources.marmot_system_group_disbanded
import com.bririria.amethyst.commons.resources.marmot_system_group_disbanded_passive
import com.bririria.amethyst.commons.resources.marmot_system_group_renamed
import com.bririria.amethyst.commons.resources.marmot_system_group_renamed_passive
import com.bririria.amethyst.commons.resources.marmot_system_member_added
import com.bririria.amethyst.commons.resources.marmot_system_member_added_passive
import com.bririria.amethyst.commons.resources.marmot_system_member_left
import com.bririria.amethyst.commons.resources.marmot_system_member_removed
import com.bririria.amethyst.commons.resources.marmot_system_member_removed_passive
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.ChatFeedRowRenderer
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.marmot.foundation.appEvents.MarmotAppEvent
import com.bririria.marmot.foundation.appEvents.MarmotSystemEvent
import com.bririria.marmot.foundation.appEvents.MarmotSystemType

import org.jetbrains.compose.resources.StringResource

/**
 * Inline activity-row renderer for Marmot system events (kind 1210).
 *
 * Renders them as a small, centered caption — a lightweight activity
 * marker that has no interaction surface.
 */
class MarmotSystemRowRenderer(
    private val accountViewModel: AccountViewModel,
) : ChatFeedRowRenderer {
    /**
     * A note with no event gives a null kind, which never equals 1210, so such notes are not
     * claimed.
     */
    override fun claims(note: Note): Boolean = note.event?.kind == 1210

    @Composable
    override fun Render(note: Note) {
        // Notes whose event is not available render nothing rather than a placeholder.
        val event = note.event ?: return
        // Keying `remember` on the event id means parsing runs again only when this slot shows a
        // different event. A null parse result skips the whole row.
        val systemEvent =
            remember(event.id) {
                MarmotSystemEvent.fromAppEvent(MarmotAppEvent.fromEvent(event))
            } ?: return

        val caption = caption(systemEvent)
        // An empty caption comes from a two-party event with no subject, or from a fallback to an
        // empty `event.text`. Skipping it avoids an empty padded row.
        if (caption.isEmpty()) return

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    @Composable
    private fun caption(event: MarmotSystemEvent): String {
        // `displayName` is not remembered, so both cache lookups run again on every recomposition
        // of this row.
        val actorName =
            event.actor?.let { actorPubKey ->
                displayName(actorPubKey)
            }
        val subjectName =
            event.subject?.let { subjectPubKey ->
                displayName(subjectPubKey)
            }
        // The `when` is used as an expression with no `else`, so each new `MarmotSystemType` value
        // needs its own branch here before this compiles.
        return when (event.systemType) {
            MarmotSystemType.MEMBER_ADDED ->
                twoParty(
                    subject = subjectName,
                    actor = actorName,
                    active = Res.string.marmot_system_member_added,
                    passive = Res.string.marmot_system_member_added_passive,
                )
            MarmotSystemType.MEMBER_REMOVED ->
                twoParty(
                    subject = subjectName,
                    actor = actorName,
                    active = Res.string.marmot_system_member_removed,
                    passive = Res.string.marmot_system_member_removed_passive,
                )
            // Only the subject matters for a member leaving. Without one, the event's own text is
            // shown instead.
            MarmotSystemType.MEMBER_LEFT ->
                subjectName?.let { stringRes(Res.string.marmot_system_member_left, it) }
                    ?: event.text
            MarmotSystemType.ADMIN_ADDED ->
                twoParty(
                    subject = subjectName,
                    actor = actorName,
                    active = Res.string.marmot_system_admin_added,
                    passive = Res.string.marmot_system_admin_added_passive,
                )
            MarmotSystemType.ADMIN_REMOVED ->
                twoParty(
                    subject = subjectName,
                    actor = actorName,
                    active = Res.string.marmot_system_admin_removed,
                    passive = Res.string.marmot_system_admin_removed_passive,
                )
            // Renaming needs the new name. For example, actor "alice" with name "Dev" formats the
            // active string with ("alice", "Dev"). With no actor the passive string gets ("Dev").
            // With no name, `event.text` is used.
            MarmotSystemType.GROUP_RENAMED ->
                event.name?.let { name ->
                    if (actorName != null) {
                        stringRes(Res.string.marmot_system_group_renamed, actorName, name)
                    } else {
                        stringRes(Res.string.marmot_system_group_renamed_passive, name)
                    }
                } ?: event.text
            // Avatar changes and disbanding never use a subject, so these two branches always
            // produce localized text.
            MarmotSystemType.GROUP_AVATAR_CHANGED ->
                actorName?.let {
                    stringRes(Res.string.marmot_system_avatar_changed, it)
                } ?: stringRes(Res.string.marmot_system_avatar_changed_passive)
            MarmotSystemType.GROUP_DISBANDED ->
                actorName?.let {
                    stringRes(Res.string.marmot_system_group_disbanded, it)
                } ?: stringRes(Res.string.marmot_system_group_disbanded_passive)
        }
    }

    @Composable
    private fun twoParty(
        subject: String?,
        actor: String?,
        active: StringResource,
        passive: StringResource,
    ): String {
        // A missing subject yields "" and suppresses the row. Unlike MEMBER_LEFT, there is no
        // fallback to `event.text`.
        if (subject == null) return ""
        return if (actor != null) {
            // Arguments are passed as actor then subject, so each active resource must take its
            // placeholders in that order. The passive form gets only the subject.
            stringRes(active, actor, subject)
        } else {
            stringRes(passive, subject)
        }
    }

    @Composable
    private fun displayName(pubkeyHex: String): String {
        val user = LocalCache.getUserIfExists(pubkeyHex)
        // A key with no cached user shows its first eight characters. For example, "abcdef0123…"
        // becomes "abcdef01".
        return user?.toBestDisplayName() ?: pubkeyHex.take(8)
    }
}
