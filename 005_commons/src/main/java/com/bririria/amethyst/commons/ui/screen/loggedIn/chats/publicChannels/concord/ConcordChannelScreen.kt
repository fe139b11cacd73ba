/*
 * Shows one channel of a community. It looks up the community's session again whenever the
 * sessions' revision changes, and turns the channel's notes into a message list ordered by time.
 * While fewer than 50 notes are held and history is not exhausted, it keeps asking the history
 * assembler for older messages. Pins come from collectChannelPins into a dialog whose rows can
 * scroll the list to a loaded message. The composer's text lives in ConcordNewMessageViewModel and
 * is sent through sendConcordMessage; a picked picture is first uploaded encrypted by
 * ConcordImageUploader, then sent as a single upload through sendConcordUploads.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.bririria.amethyst.commons.actions.ConcordChannelPins
import com.bririria.amethyst.commons.chats.publicChannels.concord.datasource.ConcordChannelHistorySubAssembler
import com.bririria.amethyst.commons.chats.ui.ChatLikeButton
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.actions.uploads.GallerySelectSingle
import com.bririria.amethyst.commons.ui.components.rememberLongNotice
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.rememberConcordImageModel
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.privateDM.send.upload.SuccessfulUploads
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord.send.ConcordNewMessageViewModel
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.concordImagesOf
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.ChatReactionChips
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * A channel's chat ([Route.Concord]): its messages with their pictures, oldest first (history read
 * back while fewer than 50 show), the pins (jump to one, unpin), and the composer with "Attach
 * picture" (uploaded encrypted) and "Send".
 */
@Composable
fun ConcordChannelScreen(
    communityId: String,
    channelId: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val revision by account.concordSessions.revision.collectAsStateWithLifecycle()
    // Keyed on revision as well as communityId, so a session that appears or goes away after the
    // first composition is picked up on the next revision; null means the community has no
    // session.
    val session = remember(communityId, revision) { account.concordSessions.sessionFor(communityId) }
    // Returns before any other state is remembered, so the rest of the screen can rely on a
    // non-null session.
    if (session == null) {
        Column { TopBarWithBackButton("Channel", nav); Text("This server is not in your list.", Modifier.padding(16.dp)) }
        return
    }
    val state by session.state.collectAsStateWithLifecycle()
    val channel = remember(session, channelId) { session.channel(channelId) }
    val notesState by channel.flow().notes.stateFlow.collectAsStateWithLifecycle()
    // Recomputed each time the notes flow emits. It reads channel.notes directly, drops notes
    // whose event has not arrived and sorts ascending by createdAt, so events created at 30, 10
    // and 20 show as 10, 20, 30.
    val messages = remember(notesState) { channel.notes.values.filter { it.event != null }.sortedBy { it.event!!.createdAt } }
    val history = remember(communityId, channelId) { ConcordChannelHistorySubAssembler(account, communityId, channelId) }
    // Restarts the backfill when the history assembler changes or when the channel's keyEpoch in
    // the session state changes; that key is null while the state or the channel is missing.
    LaunchedEffect(history, state?.channels?.get(channelId)?.keyEpoch) {
        // snapshotFlow re-reads notes.size on every change and maps it to a boolean. With 12 notes
        // and history not exhausted it yields true; with 50 or more notes, or once
        // history.exhausted is set, it yields false. The filter flow and the collector built on
        // history consume these values.
        ConcordBackfillFilterFlow(snapshotFlow { channel.notes.size }.map { it < 50 && !history.exhausted }).collect(ConcordBackfillAdvanceCollector(history))
    }
    // Null until collectChannelPins sets a value; the producer restarts when the session or
    // channelId changes.
    val pins by produceState<ConcordChannelPins?>(null, session, channelId) { collectChannelPins(session, account, communityId, channelId) }
    var showPins by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val notice = rememberLongNotice()
    // Keyed by community and channel, so the draft text starts over when another channel is
    // opened.
    val newMessage = remember(communityId, channelId) { ConcordNewMessageViewModel(account, communityId, channelId) }
    var picking by remember { mutableStateOf(false) }
    // Prefers the name from the channel definition in the session state, and falls back to the
    // channel's own best display name while that state is absent.
    val name = state?.channels?.get(channelId)?.definition?.name ?: channel.toBestDisplayName()

    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("#$name", nav) {
            // Shows 0 while the pins are still null.
            TextButton(onClick = { showPins = true }) { Text("Pins (${pins?.pins?.size ?: 0})") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            // Using idHex as the key keeps each row's composed state tied to its message when
            // older history is inserted above it.
            items(messages, key = { it.idHex }) { ConcordMessageRow(it, accountViewModel, nav) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { picking = true }) { Icon(MaterialSymbols.AddPhotoAlternate, "Attach picture") }
            OutlinedTextField(newMessage.message.value, { newMessage.message.value = it }, Modifier.weight(1f).testTag("concord_message"), placeholder = { Text("Message #$name") })
            // Runs in the screen's scope, handing sendConcordMessage the new-message view model, a
            // scroll callback and the long notice.
            IconButton(onClick = { scope.launch { sendConcordMessage(newMessage, { listState.scrollToItem(maxOf(0, messages.size)) }, notice) } }) {
                Icon(MaterialSymbols.AutoMirrored.Send, "Send")
            }
        }
    }
    if (picking) {
        GallerySelectSingle(true) { media ->
            picking = false
            if (media != null) {
                scope.launch {
                    accountViewModel.reportSignerErrors {
                        // The upload must finish before anything is sent. Its pointer and the
                        // media's MIME type become the single SuccessfulUploads entry, and both
                        // steps run inside reportSignerErrors.
                        val pointer = ConcordImageUploader(account).uploadEncrypted(media, accountViewModel.host.mediaUploader)
                        sendConcordUploads(listOf(SuccessfulUploads(pointer, media.mimeType)), accountViewModel, communityId, channelId) {}
                    }
                }
            }
        }
    }
    if (showPins) {
        val items = pins?.pins.orEmpty()
        // The jump callback looks the pinned id up among the loaded messages and scrolls only when
        // it is found, so a pin older than the loaded history does nothing. The owner flag
        // compares the community's control key with the account's key.
        val content = PinnedItemContent(items, session, accountViewModel, nav, { id ->
            val index = messages.indexOfFirst { it.idHex == id }
            if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
        }, { showPins = false }, session.entry.controlPk == account.pubKey, communityId, channelId)
        AlertDialog(
            onDismissRequest = { showPins = false },
            title = { Text("Pinned messages") },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp).widthIn(min = 300.dp)) {
                    // An empty pin list still gets one explanatory row, and items(0) then adds
                    // nothing.
                    if (items.isEmpty()) item { Text("Nothing is pinned.") }
                    items(items.size) { content(this, it) }
                }
            },
            confirmButton = { TextButton(onClick = { showPins = false }) { Text("Close") } },
        )
    }
}

/** One message: author, text and pictures (encrypted ones opened). */
@Composable
private fun ConcordMessageRow(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A note without an event renders nothing.
    val event = note.event ?: return
    // Gets one cached user object per author key; the effect below asks the account to load that
    // user only if missing, once per author.
    val author = remember(event.pubKey) { accountViewModel.account.cache.getOrCreateUser(event.pubKey) }
    LaunchedEffect(author) { accountViewModel.account.loadIfMissing(author) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.weight(1f)) {
            Text(author.toBestDisplayName(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            if (event.content.isNotBlank()) Text(event.content, style = MaterialTheme.typography.bodyMedium)
            // Each image pointer in the tags gets its own model; while that model is null, a
            // loading line stands in its place.
            concordImagesOf(event.tags).forEach { pointer ->
                val model = rememberConcordImageModel(pointer, accountViewModel)
                if (model != null) AsyncImage(model, "Picture", Modifier.widthIn(max = 320.dp).heightIn(max = 240.dp)) else Text("Loading picture…", style = MaterialTheme.typography.bodySmall)
            }
            ChatReactionChips(note, accountViewModel, nav)
        }
        ChatLikeButton(note, accountViewModel)
    }
}
