package com.bririria.amethyst.commons.ui.screen.loggedIn.threadview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import com.bririria.amethyst.commons.ui.components.SpellCheckedOutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.reply_here
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.ui.theme.placeholderText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.MultiOrchestrator
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.VideoUploadControls
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.ui.note.creators.uploads.LocalMediaAttachmentRow
import com.bririria.amethyst.commons.ui.note.creators.uploads.MediaAttachmentSlot
import com.bririria.amethyst.commons.ui.note.creators.uploads.MediaQualitySlider
import com.bririria.amethyst.commons.ui.note.creators.uploads.VideoCompressionNeedsFfmpegHint
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.flow.flowOn

// Shows a body preview in placeholder color, cut to two lines.
internal val placeholderBodyText: @Composable (String) -> Unit = {
    body ->
    Text(
        text = body,
        color = MaterialTheme.colorScheme.placeholderText,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// Placeholder text for the reply input.
internal val replyHerePlaceholder: @Composable () -> Unit = {
    Text(stringRes(Res.string.reply_here), color = MaterialTheme.colorScheme.placeholderText)
}

/** The note [noteId]: an event id, or an address for addressable notes. */
private fun threadNote(noteId: String): Note = Address.parse(noteId)?.let { LocalCache.getOrCreateAddressableNote(it) } ?: LocalCache.getOrCreateNote(noteId)

/**
 * A thread: the notes above the note [noteId] (root, then the note it replies to), the note itself
 * with a reply field (holding [replyDraft], a draft opened into it), then the notes that reply to it, oldest first.
 */
@Composable
fun ThreadFeedView(
    noteId: String,
    accountViewModel: AccountViewModel,
    nav: INav,
    modifier: Modifier = Modifier,
    replyDraft: String = "",
) {
    val baseNote = remember(noteId) { threadNote(noteId) }
    val noteState by observeNote(baseNote, accountViewModel)
    val event = noteState.note.event
    val parents = remember(event) { event?.let(::threadParentIds).orEmpty().filter { it != baseNote.idHex } }
    // While the thread is open, the account's relays send the notes that reply to it, and the
    // reactions and zap receipts on it, into the cache.
    val account = accountViewModel.account
    val homeRelays by account.homeRelays.flow.collectAsState()
    val notificationRelays by account.notificationRelays.flow.collectAsState()
    DisposableEffect(baseNote.idHex, homeRelays, notificationRelays) {
        val relays = homeRelays + notificationRelays
        val subId = account.client.newSubId()
        if (relays.isNotEmpty()) {
            val filter = Filter(kinds = listOf(TextNoteEvent.KIND, ReactionEvent.KIND, ZapReceiptEvent.KIND, com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent.KIND), tags = mapOf("e" to listOf(baseNote.idHex)))
            account.client.openReqSubscription(subId, relays.associateWith { listOf(filter) }, account.consumer)
        }
        onDispose { if (relays.isNotEmpty()) account.client.close(subId) }
    }
    val replies by remember(baseNote.idHex) {
        LocalCache.observeNotes(Filter(kinds = listOf(TextNoteEvent.KIND), tags = mapOf("e" to listOf(baseNote.idHex)))).flowOn(Dispatchers.Default)
    }.collectAsState(emptyList())

    LazyColumn(modifier = modifier.fillMaxSize()) {
        items(parents, key = { "parent-$it" }) { id ->
            val parent = remember(id) { threadNote(id) }
            NoteCompose(parent, accountViewModel, nav, makeItShort = true)
            HorizontalDivider()
        }
        item(key = "main-${baseNote.idHex}") {
            Column(Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.05f))) {
                NoteCompose(baseNote, accountViewModel, nav, onClick = {})
                if (event != null && accountViewModel.account.isWriteable()) {
                    ReplyField(event, accountViewModel, replyDraft)
                }
            }
            HorizontalDivider()
        }
        items(replies.sortedBy { it.event?.createdAt ?: 0 }, key = { "reply-${it.idHex}" }) { reply ->
            NoteCompose(reply, accountViewModel, nav)
            HorizontalDivider()
        }
    }
}

/**
 * Sends a reply to [parent]: the picked [media] are compressed at [quality] and uploaded to the
 * account's first media server (kind 10063), and their URLs follow [content] in the reply.
 */
suspend fun sendReplyWithMedia(
    account: Account,
    parent: Event,
    content: String,
    media: MultiOrchestrator?,
    quality: CompressorQuality,
    uploader: MediaUploader,
): TextNoteEvent {
    val urls =
        if (media == null || media.size() == 0) {
            emptyList()
        } else {
            val server = account.blossomServers().firstOrNull() ?: throw IllegalStateException("No media server: add one under Media servers")
            media.upload(uploader, quality, server, account.signer).map { it.url ?: throw IllegalStateException("$server gave no URL") }
        }
    val body = (listOf(content) + urls).filter { it.isNotBlank() }.joinToString("\n")
    return account.sign(replyTemplate(body, parent)).also { account.sendAutomatic(it) }
}

/** A reply to [parent]: its text as a preview, an input, the attached media with their compression, and a send button. */
@Composable
private fun ReplyField(
    parent: Event,
    accountViewModel: AccountViewModel,
    replyDraft: String,
) {
    var text by remember(parent.id, replyDraft) { mutableStateOf(replyDraft) }
    var media by remember(parent.id) { mutableStateOf(emptyList<SelectedMedia>()) }
    var position by remember { mutableStateOf(CompressorQuality.defaultPosition) }
    var uploading by remember { mutableStateOf(false) }
    val orchestrator = remember(media) { if (media.isEmpty()) null else MultiOrchestrator(media) }
    val uploader = accountViewModel.host.mediaUploader
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        if (parent.content.isNotBlank()) placeholderBodyText(parent.content)
        Row(verticalAlignment = Alignment.CenterVertically) {
            SpellCheckedOutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = replyHerePlaceholder,
            )
            IconButton(
                enabled = (text.isNotBlank() || media.isNotEmpty()) && !uploading,
                onClick = {
                    val content = text.trim()
                    val quality = CompressorQuality.fromSlider(position)
                    uploading = true
                    // On the composition's thread, which writes the field's state; the upload itself runs on IO.
                    scope.launch {
                        try {
                            sendReplyWithMedia(accountViewModel.account, parent, content, orchestrator, quality, uploader)
                            text = ""
                            media = emptyList()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.w("ReplyField", "The reply was not sent", e)
                            accountViewModel.toastManager.toast("Reply not sent", e.message ?: e.javaClass.simpleName)
                        } finally {
                            uploading = false
                        }
                    }
                },
            ) {
                Icon(MaterialSymbols.AutoMirrored.Send, contentDescription = stringRes(Res.string.reply_here))
            }
        }
        LocalMediaAttachmentRow.current(MediaAttachmentSlot(media, { media = it }, position, { position = it }))
        if (uploading && orchestrator != null) Text("Uploading…", style = MaterialTheme.typography.bodySmall)
        if (orchestrator != null) {
            MediaQualitySlider(position, { position = it }, orchestrator, uploader)
            VideoCompressionNeedsFfmpegHint(VideoUploadControls(orchestrator, uploader.videoCompression, position))
        }
    }
}
