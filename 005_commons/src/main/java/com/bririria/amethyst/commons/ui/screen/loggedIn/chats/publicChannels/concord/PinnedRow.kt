/*
 * Gives the pins of a Concord channel and draws one pinned message as a row. The pin lookup runs
 * only when a community session exists, so a null session gives null pins. The row shows the
 * message's author and text when its event has arrived, and otherwise falls back on the pin's own
 * data. Its buttons appear only for the callbacks the caller passes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.actions.ConcordChannelPins
import com.bririria.amethyst.commons.actions.ConcordPinnedMessage
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The channel's live pins, as the community's state gives them. */
internal fun resolveChannelPins(
    account: Account,
    communityId: String,
    channelId: String,
    session: ConcordCommunitySession?,
): ConcordChannelPins? = session?.let { account.concord.concordChannelPins(communityId, channelId) }

/** One pinned message: its author and text (or that it has not come in), "Jump" and "Unpin" where offered. */
@Composable
internal fun PinnedRow(
    pinned: ConcordPinnedMessage,
    accountViewModel: AccountViewModel,
    nav: INav,
    onJump: (() -> Unit)?,
    onUnpin: (() -> Unit)?,
) {
    // The note or its event is null while the pinned message has not arrived, and every line below
    // falls back on the pin's own data in that case.
    val event = pinned.note?.event
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the buttons leave, so Jump and Unpin stay
        // at the row's end.
        Column(Modifier.weight(1f)) {
            // Without an event there is no author key to look up, so the label reports the message
            // as not loaded instead of naming anyone.
            Text(event?.let { accountViewModel.account.cache.getOrCreateUser(it.pubKey).toBestDisplayName() } ?: "Message not loaded", style = MaterialTheme.typography.labelMedium)
            // With no content, the first 16 characters of the rumor id are shown, so the row still
            // tells one pin from another.
            Text(event?.content ?: pinned.rumorId.take(16), style = MaterialTheme.typography.bodyMedium)
        }
        // A null callback leaves its button out entirely; for example, passing null for onUnpin
        // hides Unpin.
        onJump?.let { TextButton(onClick = it) { Text("Jump") } }
        onUnpin?.let { TextButton(onClick = it) { Text("Unpin") } }
    }
}
