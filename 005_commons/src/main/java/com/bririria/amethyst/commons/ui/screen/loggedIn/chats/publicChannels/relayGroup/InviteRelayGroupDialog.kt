/*
 * Shows a share dialog for a relay group, built from the group's live metadata rather than only
 * the channel passed in. The group's naddr becomes a nostr: URI. When the group is closed, the
 * random code is appended as an invite query parameter and is also registered through the account
 * view model. Confirming copies the address to the clipboard and dismisses the dialog.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.done
import com.bririria.amethyst.commons.resources.relay_group_invite_code_label
import com.bririria.amethyst.commons.resources.relay_group_invite_description
import com.bririria.amethyst.commons.resources.relay_group_invite_preparing
import com.bririria.amethyst.commons.resources.relay_group_invite_title
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.crypto.random.RandomInstance
import kotlinx.coroutines.launch

/**
 * Share-a-group dialog. Shows the group's nostr: address and, for CLOSED groups,
 * a freshly-minted invite code that is registered through the account.
 */
@Composable
fun InviteRelayGroupDialog(
    channel: RelayGroupChannel,
    accountViewModel: AccountViewModel,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboard.current
    // Needed because the clipboard write is started as a coroutine from the click handler.
    val scope = rememberCoroutineScope()

    // Random 6-byte hex code, stable across recompositions while the dialog is open.
    val code by remember { mutableStateOf(RandomInstance.bytes(6).toHexKey()) }

    // Collecting the metadata state means any metadata update recomposes the dialog, so the closed
    // flag and the address are recomputed.
    val channelState by channel.flow().metadata.stateFlow.collectAsStateWithLifecycle()
    // Falls back to the channel that was passed in when the state holds no RelayGroupChannel.
    val liveChannel = channelState.channel as? RelayGroupChannel ?: channel

    val closed = liveChannel.isClosed()

    // Null when toNAddr yields null, which disables Done and shows the preparing text. Example for
    // a closed group: raw "naddr1x" gives "nostr:naddr1x?invite=" followed by the code.
    val groupAddress =
        liveChannel.toNAddr()?.let { raw ->
            val uri = "nostr:$raw"
            if (closed) "$uri?invite=$code" else uri
        }

    // Keyed on code and closed, and code never changes while the dialog is open. The invite is
    // therefore registered on first composition if the group is already closed, or later when the
    // group becomes closed.
    LaunchedEffect(code, closed) {
        if (closed) accountViewModel.createRelayGroupInvite(channel, code)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    groupAddress?.let { address -> scope.launch { clipboard.setText(address) } }
                    onDismiss()
                },
                enabled = groupAddress != null,
            ) {
                Text(stringRes(Res.string.done))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringRes(Res.string.cancel))
            }
        },
        title = {
            Text(stringRes(Res.string.relay_group_invite_title))
        },
        text = {
            Column {
                Text(
                    text = stringRes(Res.string.relay_group_invite_description),
                )
                // Stays on the preparing text until toNAddr produces an address.
                if (groupAddress != null) {
                    Text(
                        text = groupAddress,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 2,
                    )
                } else {
                    Text(
                        text = stringRes(Res.string.relay_group_invite_preparing),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The code is shown on its own as well, because it only works together with the
                // registered invite.
                if (closed) {
                    Text(
                        text = stringRes(Res.string.relay_group_invite_code_label),
                    )
                    Text(
                        text = code,
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        },
    )
}
