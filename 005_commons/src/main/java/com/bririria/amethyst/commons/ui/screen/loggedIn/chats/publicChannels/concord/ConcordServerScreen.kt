/*
 * Shows one community and its channels, looking up the session again whenever the sessions'
 * revision changes. The channel list comes sorted from the session state, and
 * ConcordChannelItemContent draws each row. The rows share the typing maps and receive three
 * MutableState holders; setting a holder opens the edit, delete or convert dialog, and clearing it
 * closes the dialog. Every dialog clears its holder before launching its action in the screen's
 * scope. For the owner, ConcordInviteLinks lists this community's invite links and drives minting,
 * copying, refreshing and revoking them.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.bririria.amethyst.commons.model.ConcordRevokeResult
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.rememberConcordImageModel
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.datasource.ConcordChannelPreviewLoader
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ConcordChannel
import com.bririria.quartz.concord.cord04Roles.ConcordLimits
import com.bririria.quartz.concord.cord05Invites.ConcordInviteListEntry
import kotlinx.coroutines.launch

/** The role that holds the keys of the private channels made here. */
private const val MEMBERS_ROLE = "members"

/**
 * A community ([Route.ConcordServer]): banner, icon, name and description, its relays (each opens
 * [Route.RelayInfo]), its channels (the owner creates, renames, deletes, converts and rotates
 * them) and, for the owner, its invite links (mint, copy, refresh, revoke).
 */
@Composable
fun ConcordServerScreen(
    communityId: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val revision by account.concordSessions.revision.collectAsStateWithLifecycle()
    // Keyed on revision, so a community added or removed later is seen; null shows the
    // not-in-your-list message.
    val session = remember(communityId, revision) { account.concordSessions.sessionFor(communityId) }
    if (session == null) {
        Column { TopBarWithBackButton("Server", nav); Text("This server is not in your list.", Modifier.padding(16.dp)) }
        return
    }
    val state by session.state.collectAsStateWithLifecycle()
    // Owner means the account's key is the community's control key. The flag gates the New channel
    // button and the invite section, and it is also passed to the row content.
    val isOwner = session.entry.controlPk == account.pubKey
    val scope = rememberCoroutineScope()
    // Each holder is null while its dialog is closed. The rows set it through
    // ConcordChannelItemContent, and the dialogs below clear it.
    val channelEditor = remember { mutableStateOf<ConcordChannelEditor?>(null) }
    val channelToDelete = remember { mutableStateOf<ConcordChannelEditor?>(null) }
    val channelToConvert = remember { mutableStateOf<ConcordChannelConversion?>(null) }
    // The typing maps are created here and handed to every channel row through
    // ConcordChannelItemContent, so all rows share them.
    val typingMap = remember { mutableStateOf<Map<String, Map<String, Long>>>(emptyMap()) }
    val typingNow = remember { mutableLongStateOf(0L) }
    ConcordChannelPreviewLoader(communityId, accountViewModel)
    ConcordMemberHarvest(communityId, accountViewModel)

    // Sorted by channel name in plain string order, so "Zeta" comes before "alpha" because
    // upper-case letters sort first; the list is empty while the state is null.
    val channels: List<Map.Entry<String, ConcordChannel>> = state?.channels?.entries?.sortedBy { it.value.definition.name }.orEmpty()
    // Returns a per-index row content that the items call below invokes.
    val itemContent = ConcordChannelItemContent(channels, session, communityId, isOwner, accountViewModel, nav, typingMap, typingNow, channelEditor, channelToDelete, channelToConvert)
    Column(Modifier.fillMaxSize()) {
        // A blank live name falls back to the stored entry name.
        TopBarWithBackButton(state?.name?.ifBlank { null } ?: session.entry.name, nav)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                // The banner is drawn only when its image model is not null.
                val bannerModel = rememberConcordImageModel(state?.banner, accountViewModel)
                if (bannerModel != null) AsyncImage(bannerModel, "Banner", Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop)
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    RobohashFallbackAsyncImage(communityId, rememberConcordImageModel(state?.icon, accountViewModel), "Icon", Modifier.size(64.dp).clip(CircleShape))
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(state?.name ?: session.entry.name, style = MaterialTheme.typography.titleLarge)
                        state?.about?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
                Text("Relays", style = MaterialTheme.typography.labelLarge)
                // The relays come from the stored entry, not the live state; each one opens its
                // relay info page.
                session.entry.relays.forEach { url ->
                    Text(url, Modifier.clickable { nav.nav(Route.RelayInfo(url)) }.padding(4.dp), color = MaterialTheme.colorScheme.primary)
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Channels", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // An editor with a null channel id means a new channel, starting from an empty
                    // name.
                    if (isOwner) TextButton(onClick = { channelEditor.value = ConcordChannelEditor(null, "") }) { Text("New channel") }
                }
                // Shown under the header until the session state first arrives.
                if (state == null) Text("Loading the server…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            items(channels.size) { index -> itemContent(this, index) }
            // The invite links follow the channel rows and are shown only to the owner.
            if (isOwner) item { ConcordInviteLinks(communityId, accountViewModel) }
        }
    }

    channelEditor.value?.let { editor ->
        var name by remember(editor) { mutableStateOf(editor.initialName) }
        var makePrivate by remember(editor) { mutableStateOf(false) }
        // The trimmed name is checked against ConcordLimits. The counter shows UTF-8 bytes, so
        // "café" counts 5 towards NAME_MAX_BYTES because é takes two bytes.
        val fits = ConcordLimits.nameFits(name.trim())
        AlertDialog(
            onDismissRequest = { channelEditor.value = null },
            title = { Text(if (editor.channelIdHex == null) "New channel" else "Rename channel") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true, isError = !fits, supportingText = { Text("${ConcordLimits.utf8Size(name.trim())} / ${ConcordLimits.NAME_MAX_BYTES}") })
                    // The private choice is offered only when creating; existing channels change
                    // privacy through the convert dialog.
                    if (editor.channelIdHex == null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(makePrivate, { makePrivate = it })
                            Text("Private")
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = fits && name.isNotBlank(), onClick = {
                    channelEditor.value = null
                    scope.launch { accountViewModel.reportSignerErrors { SaveConcordChannelAction(editor, account, communityId, name, makePrivate, MEMBERS_ROLE).invoke(scope) } }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { channelEditor.value = null }) { Text("Cancel") } },
        )
    }
    channelToDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { channelToDelete.value = null },
            title = { Text("Delete #${target.initialName}?") },
            text = { Text("Its messages will no longer show in the server.") },
            confirmButton = {
                TextButton(onClick = {
                    channelToDelete.value = null
                    scope.launch { reportDeleteConcordChannel(accountViewModel, account, communityId, target.channelIdHex ?: return@launch, target) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { channelToDelete.value = null }) { Text("Cancel") } },
        )
    }
    channelToConvert.value?.let { target ->
        AlertDialog(
            onDismissRequest = { channelToConvert.value = null },
            title = { Text(if (target.toPrivate) "Make #${target.name} private?" else "Make #${target.name} public?") },
            text = { Text(if (target.toPrivate) "New messages go under a key the server hands to its members." else "New messages go under the server's own key.") },
            confirmButton = {
                TextButton(onClick = {
                    channelToConvert.value = null
                    scope.launch { accountViewModel.reportSignerErrors { ChangeConcordChannelPrivacyAction(target, account, communityId, MEMBERS_ROLE).invoke(scope) } }
                }) { Text("Convert") }
            },
            dismissButton = { TextButton(onClick = { channelToConvert.value = null }) { Text("Cancel") } },
        )
    }
}

/** The owner's invite links: "New invite link", then each link with Copy, Refresh and Revoke. */
@Composable
private fun ConcordInviteLinks(
    communityId: String,
    accountViewModel: AccountViewModel,
) {
    val account = accountViewModel.account
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val all by account.concordChannelList.liveInvites.collectAsStateWithLifecycle()
    // Filters the account's invites for all communities down to this community on each
    // recomposition.
    val invites = all.filter { it.communityId == communityId }
    // inviteLink and minting are handed to MintConcordInviteAction as holders, so the action can
    // update them.
    val inviteLink = remember { mutableStateOf<String?>(null) }
    val minting = remember { mutableStateOf(false) }
    val outcome = remember { mutableStateOf<ConcordRevokeResult?>(null) }
    val reloads = remember { mutableIntStateOf(0) }
    val revoking = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf<ConcordInviteListEntry?>(null) }
    var refreshed by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Invite links", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // minting is set before the launch and keeps the button disabled while it is true.
            Button(enabled = !minting.value, onClick = {
                minting.value = true
                scope.launch { accountViewModel.reportSignerErrors { MintConcordInviteAction(account, communityId, inviteLink, minting).invoke(scope) } }
            }) { Text("New invite link") }
        }
        // REVOKED reads as "Link revoked"; any other result is shown in its string form after "Not
        // revoked".
        outcome.value?.let { Text(if (it == ConcordRevokeResult.REVOKED) "Link revoked" else "Not revoked: $it") }
        // Shows the last refresh outcome, which stays until another refresh replaces it.
        refreshed?.let { Text(it) }
        invites.forEach { invite ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(invite.link, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodySmall)
                // Copying runs in a coroutine through InviteLinkCopier.
                TextButton(onClick = { scope.launch { InviteLinkCopier(clipboard, invite.link).invoke() } }) { Text("Copy") }
                TextButton(onClick = {
                    scope.launch { accountViewModel.reportSignerErrors { refreshed = if (account.concord.refreshConcordInvite(communityId, invite.token)) "Link refreshed" else "Link not refreshed" } }
                }) { Text("Refresh") }
                // Revoke asks for confirmation first and is disabled while a revoke is running.
                TextButton(enabled = !revoking.value, onClick = { confirming.value = invite }) { Text("Revoke") }
            }
        }
    }
    // confirming holds the invite to revoke; the dialog shows while it is set, and dismissing it
    // clears the holder.
    confirming.value?.let { link ->
        AlertDialog(
            onDismissRequest = { confirming.value = null },
            title = { Text("Revoke this link?") },
            text = { Text("Nobody will be able to join with it any more.") },
            confirmButton = {
                TextButton(onClick = {
                    revoking.value = true
                    scope.launch { reportRevokeErrors(accountViewModel, account, communityId, link, outcome, reloads, revoking, confirming) }
                }) { Text("Revoke") }
            },
            dismissButton = { TextButton(onClick = { confirming.value = null }) { Text("Cancel") } },
        )
    }
}
