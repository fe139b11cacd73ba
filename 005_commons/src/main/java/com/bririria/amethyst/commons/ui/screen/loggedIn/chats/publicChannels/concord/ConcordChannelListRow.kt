/*
 * Draws one row of a community's channel list, with every action passed in as a callback, so the
 * row itself changes nothing. Management buttons appear only for users who can manage channels,
 * and the key rotation button appears only when a callback for it is given.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * One channel of a community: its symbol and name (a click opens it), who is typing, and for
 * those who manage channels: rename, make public or private, rotate the key of a private channel
 * ([onInviteUsers]), delete.
 */
@Composable
fun ConcordChannelListRow(
    communityId: String,
    channelId: String,
    name: String,
    icon: MaterialSymbol,
    typingAuthors: List<String>,
    canManageChannels: Boolean,
    accountViewModel: AccountViewModel,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onConvertToPublic: () -> Unit,
    isPrivate: Boolean,
    onInviteUsers: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The content description tells private channels apart from public ones.
        Icon(icon, if (isPrivate) "Private channel" else "Channel")
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            // Only the number of typing authors is shown, never their names; an empty list hides
            // the line.
            if (typingAuthors.isNotEmpty()) Text("${typingAuthors.size} typing…", style = MaterialTheme.typography.bodySmall)
        }
        if (canManageChannels) {
            // The content descriptions include the channel name, so screen readers can tell each
            // row's buttons apart.
            IconButton(onClick = onEdit) { Icon(MaterialSymbols.Edit, "Rename $name") }
            // One callback serves both directions; only the label follows isPrivate.
            TextButton(onClick = onConvertToPublic) { Text(if (isPrivate) "Make public" else "Make private") }
            // A null callback hides the Rotate key button.
            onInviteUsers?.let { TextButton(onClick = it) { Text("Rotate key") } }
            IconButton(onClick = onDelete) { Icon(MaterialSymbols.Delete, "Delete $name") }
        }
    }
}
