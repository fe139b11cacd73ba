/*
 * Shows one Cordn group's chat on desktop: a message list, a pinned-message bar, a composer for
 * text, files and voice notes, and an optional side panel for members, join requests and metadata.
 * CordnGroupChatScreen finds the room in the account's CordnRuntime and lays out ChatColumn and
 * CordnGroupInfo side by side. ChatColumn owns the state that rows, PinnedBar and Composer share:
 * the reply and edit targets, the send error and the highlighted message. All of these pass as
 * MutableState, so a tap in one part changes another. Network work runs in coroutines from
 * rememberCoroutineScope and reports failures through those error states.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.audio.RecordingResult
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.service.uploads.MediaUri
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.ShowUserSuggestionList
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.UserSuggestionState
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.ChatFileUploadState
import com.bririria.amethyst.commons.ui.theme.suggestionListDefaultHeightChat
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.cordn.client.CordnLinkInspection
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.stubs.audio.StandInVoiceRecorder
import kotlinx.coroutines.launch
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.nio.file.Files
import java.time.LocalDate

private const val NO_SESSION = "Not connected to this group's coordinator"
private const val SEND_FAILED = "Could not send"

/**
 * One Cordn group's chat ([com.bririria.amethyst.commons.model.navigation.Route.CordnGroupChat]):
 * its messages newest at the bottom, the pinned messages, the composer (reply, edit, attach a
 * file, a voice note) and, from the info button, its members, join requests and metadata.
 */
@Composable
fun CordnGroupChatScreen(
    coordinatorPubKey: String,
    gid: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val runtime = accountViewModel.account.cordnRuntime
    // When there is no runtime or no group index, a remembered local flow fixed at 0 stands in, so
    // there is always something to collect. Each new revision re-runs the room lookup below, so a
    // group that the coordinator lists later appears without leaving the screen.
    val revision by (runtime?.groups?.revision ?: remember { kotlinx.coroutines.flow.MutableStateFlow(0) }).collectAsStateWithLifecycle()
    val room = remember(revision) { runtime?.room(coordinatorPubKey, gid) }
    // This early return happens before any other remember call, so the screen's state only exists
    // once the room does.
    if (runtime == null || room == null) {
        Column(Modifier.fillMaxSize()) {
            TopBarWithBackButton("Group", nav)
            EmptyState("This group is not on this device", subtitle = "It shows once its coordinator is connected and lists it.")
        }
        return
    }
    val state by room.state.collectAsStateWithLifecycle()
    var showInfo by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopBarWithBackButton(state.metadata.name.ifBlank { gid.take(8) }, nav) {
                IconButton(onClick = { showInfo = !showInfo }) { Icon(MaterialSymbols.Info, "Group info") }
            }
        },
    ) { padding ->
        Row(Modifier.padding(padding).fillMaxSize()) {
            // The chat column takes whatever width the fixed 340 dp info panel leaves.
            Column(Modifier.weight(1f).fillMaxHeight()) { ChatColumn(runtime, room, accountViewModel, nav) }
            if (showInfo) {
                Column(Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CordnGroupInfo(runtime, room, accountViewModel)
                }
            }
        }
    }
}

/**
 * ChatColumn is declared on ColumnScope so the list can take Modifier.weight and fill the height
 * between the pinned bar and the composer.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.ChatColumn(
    runtime: CordnRuntime,
    room: CordnGroupChatroom,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val scope = rememberCoroutineScope()
    val messages by room.messages.collectAsStateWithLifecycle()
    val annotations = room.annotations.collectAsState()
    // The list is rebuilt from the room each time the collected message list changes. Row order is
    // newest first, so index 0 is drawn at the bottom of the reversed LazyColumn.
    val rows = remember(messages) { room.rows() }
    // This is computed once on entry, with no key. Because rows run newest first, the last row
    // with a cursor above the read mark is the oldest unread message. The "New" divider stays
    // there even after markRead moves the mark.
    val firstUnreadId = remember { rows.lastOrNull { it.cursor > room.lastReadCursor.value }?.envelope?.id }
    val listState = rememberLazyListState()
    val highlighted = remember { mutableStateOf<String?>(null) }
    val replyingTo = remember { mutableStateOf<CordnDeliveredMessage?>(null) }
    val editing = remember { mutableStateOf<CordnDeliveredMessage?>(null) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val me = accountViewModel.account.pubKey
    // A row's index in rows is also its index in the LazyColumn, because items are emitted one per
    // row. An id that is not among the loaded rows does nothing: no highlight and no scroll.
    val jumpTo: (String) -> Unit = { id ->
        val index = rows.indexOfFirst { it.envelope.id == id }
        if (index >= 0) {
            highlighted.value = id
            scope.launch { ScrollToItem(listState, index)(scope) }
        }
    }
    // The disposer is rebuilt and returned for each room, so leaving the screen or switching rooms
    // runs its cleanup.
    DisposableEffect(room) { CordnGroupChatRoomReadDisposer(room, runtime) }
    // The room is marked read again whenever the message count changes, so messages that arrive
    // while the chat is open do not stay unread.
    LaunchedEffect(messages.size) { room.markRead() }

    PinnedBar(room, annotations.value, rows, accountViewModel, nav, jumpTo, sendError)
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, reverseLayout = true) {
        // Keying items by envelope id keeps each row's remembered state, such as an open menu,
        // attached to its message when new messages are inserted at index 0.
        items(rows.size, key = { rows[it].envelope.id }) { index ->
            CordnGroupChatItem(rows, rows, accountViewModel, LocalDate.now(), firstUnreadId, room, me, nav, highlighted, jumpTo, annotations, scope, NO_SESSION, SEND_FAILED, replyingTo, editing, sendError)(this, index)
        }
    }
    HorizontalDivider()
    Composer(room, accountViewModel, replyingTo, editing, sendError)
}

@Composable
private fun PinnedBar(
    room: CordnGroupChatroom,
    annotations: com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex,
    rows: List<CordnDeliveredMessage>,
    accountViewModel: AccountViewModel,
    nav: INav,
    jumpTo: (String) -> Unit,
    sendError: MutableState<String?>,
) {
    // Pinned messages keep rows order, so the first one is the newest. Its content is previewed in
    // the bar, or nothing if the annotation index has no content for it.
    val pinned = rows.filter { annotations.isPinned(it.envelope.id) }
    // With no pins, the bar and its remembered dialog flag leave composition. If pins appear
    // again, the dialog starts closed.
    if (pinned.isEmpty()) return
    val scope = rememberCoroutineScope()
    var showAll by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { showAll = true }.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(MaterialSymbols.pushPin, "Pinned")
        Text("${pinned.size} pinned · " + (annotations.contentOf(pinned.first().envelope.id) ?: ""), maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
    if (showAll) {
        AlertDialog(
            onDismissRequest = { showAll = false },
            confirmButton = { TextButton(onClick = { showAll = false }) { Text("Close") } },
            title = { Text("Pinned messages") },
            text = {
                LazyColumn {
                    // Jumping first closes the dialog, then scrolls the chat to the message.
                    // Unpinning sends a pin removal and leaves the dialog open.
                    items(pinned, key = { it.envelope.id }) { item ->
                        AllPinnedDialogItem(
                            item = item,
                            onJumpTo = {
                                showAll = false
                                JumpToPinnedMessage(jumpTo, it)()
                            },
                            annotations = annotations,
                            accountViewModel = accountViewModel,
                            nav = nav,
                            onUnpin = { message -> scope.launch { sendPinRemoval(NO_SESSION, room, SEND_FAILED, accountViewModel, sendError, message) } },
                        )
                    }
                }
            },
        )
    }
}

@Composable
private fun Composer(
    room: CordnGroupChatroom,
    accountViewModel: AccountViewModel,
    replyingTo: MutableState<CordnDeliveredMessage?>,
    editing: MutableState<CordnDeliveredMessage?>,
    sendError: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    // The staged file, the voice recording and their errors belong to the composer alone. The
    // draft text lives in room.draft, so it outlives this composable.
    val upload = remember { ChatFileUploadState() }
    val attaching = remember { mutableStateOf(false) }
    val attachError = remember { mutableStateOf<String?>(null) }
    val recorder = remember { StandInVoiceRecorder() }
    var recording by remember { mutableStateOf(false) }
    val pendingVoice = remember { mutableStateOf<RecordingResult?>(null) }
    DisposableEffect(Unit) { PendingVoiceDisposer(pendingVoice) }
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A reply target takes precedence over an edit target when the context line is chosen.
        val context = replyingTo.value?.let { "Replying to " + observeUserNameByHex(it.envelope.pubKey, accountViewModel) } ?: editing.value?.let { "Editing your message" }
        if (context != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(context, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                // Cancel clears both targets, but it empties the draft only when an edit was in
                // progress. Text typed for a reply is kept.
                TextButton(onClick = {
                    replyingTo.value = null
                    if (editing.value != null) room.draft.value = ""
                    editing.value = null
                }) { Text("Cancel") }
            }
        }
        (sendError.value ?: attachError.value)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        upload.selected?.let { staged ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("📎 " + (staged.uri.file()?.name ?: staged.uri.toString()), Modifier.weight(1f))
                // The draft becomes the file's caption. The draft is cleared afterwards only when
                // uploadAttachment has left nothing selected. A selection that is still staged
                // keeps its caption for another try.
                Button(enabled = !attaching.value, onClick = {
                    upload.caption = room.draft.value
                    scope.launch {
                        uploadAttachment(accountViewModel.host.mediaUploader, accountViewModel, room, upload, "Upload failed", attaching, attachError)
                        if (upload.selected == null) room.draft.value = ""
                    }
                }) { Text(if (attaching.value) "Sending…" else "Send file") }
                TextButton(onClick = ChatFileUploadReset(upload)) { Text("Remove") }
            }
        }
        pendingVoice.value?.let { voice ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("🎤 Voice note, ${voice.durationSeconds} s", Modifier.weight(1f))
                // Only a send that leaves attachError null deletes the recorded file and clears
                // the pending note and the draft. A failure keeps all three so the user can press
                // Send again.
                Button(enabled = !attaching.value, onClick = {
                    scope.launch {
                        attachVoiceNote(accountViewModel, room, voice, room.draft.value, "Upload failed", attaching, attachError)
                        if (attachError.value == null) {
                            voice.file.toFile().delete()
                            pendingVoice.value = null
                            room.draft.value = ""
                        }
                    }
                }) { Text("Send voice note") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Files.probeContentType may return null when it cannot tell the type, so the staged
            // media can carry a null MIME type.
            IconButton(onClick = {
                pickFile()?.let { upload.selected = SelectedMedia(MediaUri(it.toURI().toString()), Files.probeContentType(it.toPath())) }
            }) { Icon(MaterialSymbols.AttachFile, "Attach a file") }
            // Stopping stores the result as the pending note, replacing any earlier unsent one.
            // The flag is then read back from the recorder, so the label follows what the recorder
            // reports rather than what was asked.
            IconButton(onClick = {
                if (recording) pendingVoice.value = recorder.stop() else recorder.start()
                recording = recorder.isRecording
            }) { Icon(MaterialSymbols.mic, if (recording) "Stop recording" else "Record a voice note") }
            if (recording) Text("Recording…", color = MaterialTheme.colorScheme.error)
            OutlinedTextField(
                value = room.draft.value,
                onValueChange = { room.draft.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message") },
            )
            // The draft and both targets are copied before they are cleared. The composer resets
            // at once, and the coroutine sends what was on screen at the moment of the tap.
            IconButton(enabled = room.draft.value.isNotBlank(), onClick = {
                val text = room.draft.value
                val reply = replyingTo.value
                val edit = editing.value
                room.draft.value = ""
                replyingTo.value = null
                editing.value = null
                scope.launch { cordnGroupChatSend(room, text, reply, edit, NO_SESSION, SEND_FAILED, accountViewModel, sendError, replyingTo, editing) }
            }) { Icon(MaterialSymbols.AutoMirrored.Send, "Send") }
        }
    }
}

/**
 * The AWT dialog is modal, so setting it visible blocks until the user closes it. A cancelled
 * dialog leaves file null, and the result is then null.
 */
private fun pickFile(): File? {
    val dialog = FileDialog(null as Frame?, "Attach a file", FileDialog.LOAD)
    dialog.isVisible = true
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}

/** The group's members (remove, add), its name and description, its link, and who asks to join. */
@Composable
private fun CordnGroupInfo(
    runtime: CordnRuntime,
    room: CordnGroupChatroom,
    accountViewModel: AccountViewModel,
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val state by room.state.collectAsStateWithLifecycle()
    val me = accountViewModel.account.pubKey
    // Admin status gates the add-member search, the join requests and the metadata editor. It also
    // decides who may remove other members.
    val isAdmin = state.metadata.isAdmin(me)
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val requests = remember { mutableStateOf<List<JoinRequest>>(emptyList()) }
    val failed = "The coordinator refused"
    // Join requests are reloaded when the panel opens for a group and again whenever the group's
    // epoch changes.
    LaunchedEffect(room.gid, state.epoch) { reloadJoinRequests(runtime, room.coordinatorPubKey, room, failed, busy, error, requests) }

    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    // Without a live session to this coordinator there is no config, so the button does nothing.
    OutlinedButton(onClick = {
        val config = runtime.sessionOrNull(room.coordinatorPubKey)?.config ?: return@OutlinedButton
        scope.launch { copyGroupRef(clipboard, CordnLinkInspection.linkFor(room.gid, config)) }
    }) { Text("Copy group link") }

    Text("Members (${state.members.size})", style = MaterialTheme.typography.titleSmall)
    for (member in state.members) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(observeUserNameByHex(member, accountViewModel) + if (state.metadata.admins.isNotEmpty() && member in state.metadata.admins) " · admin" else "", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // Admins see Remove on every member. Any member sees Leave on their own row, and both
            // buttons call removeMember.
            if (isAdmin || member == me) {
                TextButton(onClick = {
                    scope.launch { runCatching { removeMember(runtime, room.coordinatorPubKey, room, member) }.onFailure { error.value = it.message } }
                }) { Text(if (member == me) "Leave" else "Remove") }
            }
        }
    }
    if (isAdmin) {
        val suggestions = remember { UserSuggestionState(accountViewModel.account, accountViewModel.nip05ClientBuilder()) }
        var search by remember { mutableStateOf("") }
        DisposableEffect(Unit) { UserSuggestionsDisposable(suggestions) }
        // Suggestions are only fetched from the third character on. Typing "ab" clears the list,
        // while "abc" starts a lookup.
        OutlinedTextField(search, { search = it; if (it.length > 2) suggestions.processCurrentWord(it) else suggestions.reset() }, Modifier.fillMaxWidth(), label = { Text("Add a member (name, npub or name@domain)") }, singleLine = true)
        ShowUserSuggestionList(suggestions, { user ->
            search = ""
            suggestions.reset()
            scope.launch { runCatching { inviteMember(runtime, room.coordinatorPubKey, room, user) }.onFailure { error.value = it.message } }
        }, accountViewModel, suggestionListDefaultHeightChat)

        Text("Join requests", style = MaterialTheme.typography.titleSmall)
        if (requests.value.isEmpty()) Text("None", style = MaterialTheme.typography.bodySmall)
        for (request in requests.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(observeUserNameByHex(request.pubKey, accountViewModel), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(enabled = !busy.value, onClick = { scope.launch { acceptJoinRequestAndReload(runtime, room.coordinatorPubKey, request, failed, error, room, busy, requests) } }) { Text("Accept") }
                TextButton(enabled = !busy.value, onClick = { scope.launch { declineJoinRequestAndReload(runtime, room.coordinatorPubKey, request, failed, error, room, busy, requests) } }) { Text("Decline") }
            }
        }

        // These copies are keyed on the metadata, so a metadata update from the coordinator
        // replaces any unsaved typing in the name and description fields.
        var name by remember(state.metadata) { mutableStateOf(state.metadata.name) }
        var description by remember(state.metadata) { mutableStateOf(state.metadata.description) }
        // The admin list is handed to the update unchanged; this panel has no control that edits
        // it.
        val admins = remember(state.metadata) { mutableStateOf(state.metadata.admins) }
        Text("Name and description", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
        Button(onClick = { scope.launch { runCatching { updateCordnGroupMetadata(runtime, room.coordinatorPubKey, room, name, description, admins) }.onFailure { error.value = it.message } } }) { Text("Save") }
    }
}
