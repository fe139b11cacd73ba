/*
 * Draws one Buzz DM entry of a relay's list and supplies the click handlers that open it. The row
 * reads the other participant's name as live state and falls back on the channel's own display
 * name while that is blank. It also shows an optional "Not followed" line, a one-line preview of
 * the newest message and that message's age. Both click actions navigate to the row channel's
 * route.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.buzz.BuzzDmListViewModel
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.TimeAgoLabels
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.note.timeAgoWith
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * A DM in the relay's list: the other participant's picture and name, the newest message and its
 * time. A [flagged] DM (from someone the account does not follow) says so.
 */
@Composable
fun BuzzDmInlineRow(
    row: BuzzDmListViewModel.DmRow,
    myPubkey: String,
    timeLabels: TimeAgoLabels,
    flagged: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
    onClick: () -> Unit,
) {
    // A DM with no other participant is treated as a DM with oneself, so the picture and name use
    // the account's own key.
    val other = row.other ?: myPubkey
    // The remember is keyed on the key, so the cache lookup reruns only when the participant
    // changes, not on every recomposition.
    val user = remember(other) { LocalCache.getOrCreateUser(other) }
    // The name is observed state, so the row redraws when the user's metadata arrives later.
    val name by observeUserName(user, accountViewModel)
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserPicture(other, 36.dp, accountViewModel = accountViewModel, nav = nav)
        Column(Modifier.weight(1f)) {
            // A blank observed name, as before the user's metadata has loaded, falls back on the
            // channel's display name.
            Text(name.ifBlank { row.channel.toBestDisplayName() }, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val last = row.lastMessage?.event?.content
            // The flag line sits between the name and the preview, and it is drawn in the error
            // colour.
            if (flagged) Text("Not followed", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            // A row whose newest message has no event gets no preview line, only the name.
            if (last != null) Text(last, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // With no last message, 0 is passed as the timestamp.
        Text(timeAgoWith(row.lastMessage?.createdAt() ?: 0, timeLabels, ""), style = MaterialTheme.typography.labelSmall)
    }
}

/** Opens the DM. */
class DmRowClickAction(
    private val nav: INav,
    private val row: BuzzDmListViewModel.DmRow,
) : () -> Unit {
    /**
     * Opens the row's channel through its route.
     */
    override fun invoke() = nav.nav(row.channel.route())
}

/** Opens a DM from someone not followed, as [DmRowClickAction] does. */
class DmRowFlaggedClickAction(
    private val nav: INav,
    private val row: BuzzDmListViewModel.DmRow,
) : () -> Unit {
    override fun invoke() = nav.nav(row.channel.route())
}
