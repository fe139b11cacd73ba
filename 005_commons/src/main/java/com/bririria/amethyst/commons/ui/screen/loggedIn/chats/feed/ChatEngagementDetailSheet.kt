/*
 * Shows, in a dialog, everyone who reacted to a note and everyone who zapped it, one row per
 * person, and declares the composition locals that chat chips read to react and to highlight their
 * own reactions. ChatEngagementDetailSheet follows the note's reaction and zap state. It hands
 * each person to EngagementRow with the glyph or zap amount to draw beside them. A tap on a row
 * closes the dialog and navigates to that user's profile.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.event.observeNoteReactions
import com.bririria.amethyst.commons.relayClient.event.observeNoteZaps
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent

/** When set, a chip tap reacts through this instead of [AccountViewModel.reactToOrDelete] (an acting identity of the room). */
val LocalChatReactOverride = compositionLocalOf<((Note, String) -> Unit)?> { null }

/** The keys whose reactions count as the user's own for the chip highlight; null: the logged-in user alone. */
val LocalChatActingIdentities = compositionLocalOf<Set<HexKey>?> { null }

/** Who reacted to [note] with what, and who zapped it how much; a name opens that profile. */
@Composable
fun ChatEngagementDetailSheet(
    note: Note,
    onDismiss: () -> Unit,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val reactionsState by observeNoteReactions(note, accountViewModel)
    val zapsState by observeNoteZaps(note, accountViewModel)
    // Until the reaction observer yields a note, the passed note is used, so the dialog shows what
    // is already loaded instead of starting empty.
    val current = reactionsState?.note ?: note
    // Zaps are read from the zap observer's note, with the same fallback to the passed note.
    val zaps = (zapsState?.note ?: note).zaps
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one row per reactor and reaction type, so a user who reacted with two
                // types gets two rows; reactions whose author is not loaded are skipped.
                current.reactions.forEach { (type, reactors) ->
                    reactors.mapNotNull { it.author }.forEach { user ->
                        EngagementRow(user, accountViewModel, nav, onDismiss) { ChipReactionGlyph(type) }
                    }
                }
                zaps.forEach { zap ->
                    val amount = (zap.event as? ZapReceiptEvent)?.amount()
                    zap.author?.let { EngagementRow(it, accountViewModel, nav, onDismiss) { Text("⚡ ${amount ?: ""}") } }
                }
            }
        },
    )
}

@Composable
private fun EngagementRow(
    user: User,
    accountViewModel: AccountViewModel,
    nav: INav,
    onDismiss: () -> Unit,
    what: @Composable () -> Unit,
) {
    // The name is observed, so the row updates once the user's profile arrives.
    val name by observeUserName(user, accountViewModel)
    // The tap dismisses the dialog first and then navigates to the route for this user.
    Row(
        Modifier.clickable { onDismiss(); nav.nav(routeFor(user)) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        what()
        UserPicture(user.pubkeyHex, 24.dp, accountViewModel = accountViewModel, nav = nav)
        Text(name)
    }
}
