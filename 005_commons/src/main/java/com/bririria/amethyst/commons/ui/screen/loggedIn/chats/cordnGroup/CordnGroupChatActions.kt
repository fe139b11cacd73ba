package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bririria.amethyst.commons.audio.RecordingResult
import com.bririria.amethyst.commons.cordn.CordnGroupManager
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.service.uploads.CompressorQuality
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.service.uploads.MediaUri
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.blossomServers
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.ChatFileUploadState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import com.bririria.quartz.cordn.spec02Envelopes.CordnAnnotationIndex
import com.bririria.quartz.cordn.spec02Envelopes.CordnAttachment
import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage
import com.bririria.quartz.cordn.spec02Envelopes.CordnMessageReferences
import com.bririria.quartz.nip01Core.core.toHexKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The reference other messages use to point at [message]. */
internal fun target(message: CordnDeliveredMessage): CordnMessageReferences.Target = message.target()

/**
 * Runs [action] with the room's group manager: [noSession] shows when the room's coordinator is
 * not connected, the error (or [sendFailed]) when the action throws. True when it went through.
 */
internal suspend fun trySend(
    noSession: String,
    room: CordnGroupChatroom,
    sendFailed: String,
    accountViewModel: AccountViewModel,
    sendError: MutableState<String?>,
    action: suspend (CordnGroupManager) -> Any?,
): Boolean {
    val runtime = accountViewModel.account.cordnRuntime
    val session = runtime?.sessionOrNull(room.coordinatorPubKey)
    if (session == null) {
        sendError.value = noSession
        return false
    }
    return try {
        action(session.manager)
        sendError.value = null
        runtime.refreshRoom(room.coordinatorPubKey, room.gid)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        sendError.value = e.message ?: sendFailed
        false
    }
}

/** Pins [message], or unpins it when [isPinned]. */
internal fun sendMessageAction(
    room: CordnGroupChatroom,
    message: CordnDeliveredMessage,
    isPinned: Boolean,
): suspend (CordnGroupManager) -> Any? = { manager -> manager.pinMessageCall(room, message, isPinned) }

/** Deletes [message] (its author's own), unless it is deleted already. */
internal fun deleteMessage(
    message: CordnDeliveredMessage,
    scope: CoroutineScope,
    annotations: State<CordnAnnotationIndex>,
    room: CordnGroupChatroom,
    noSession: String,
    sendFailed: String,
    accountViewModel: AccountViewModel,
    sendError: MutableState<String?>,
): () -> Unit =
    {
        if (!annotations.value.isDeleted(message.envelope.id)) {
            scope.launch { trySend(noSession, room, sendFailed, accountViewModel, sendError) { it.post(room.gid, delete = message.target()) } }
        }
    }

/** Highlights nothing: a tap on a reply's quote clears the highlight it left. */
internal fun toggleHighlight(highlighted: MutableState<String?>): () -> Unit = { highlighted.value = null }

/** Loads the room's pending join requests into [joinRequests]. */
internal suspend fun joinRequestsReload(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    failedMessage: String,
    busy: MutableState<Boolean>,
    panelError: MutableState<String?>,
    joinRequests: MutableState<List<JoinRequest>>,
) {
    busy.value = true
    try {
        joinRequests.value = runtime.joinRequests(coordinatorPubKey, room.gid)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        panelError.value = e.message ?: failedMessage
    } finally {
        busy.value = false
    }
}

/** Keeps the room's read mark (and draft) in the runtime's store. */
internal suspend fun markRoomReadInRuntime(
    runtime: CordnRuntime,
    room: CordnGroupChatroom,
) = runtime.saveRoomState(room.coordinatorPubKey, room.gid)

private val random = SecureRandom()

/**
 * Seals [file] with a fresh key (AES-256-GCM, the nonce before the ciphertext), uploads it to the
 * account's first media server and posts it to the room with [caption].
 */
internal suspend fun sendSealedFile(
    mediaUploader: MediaUploader,
    accountViewModel: AccountViewModel,
    room: CordnGroupChatroom,
    file: File,
    mimeType: String?,
    caption: String,
) {
    val account = accountViewModel.account
    val server = account.blossomServers().firstOrNull() ?: throw IllegalStateException("No media server: add one under Media servers")
    val plain = withContext(Dispatchers.IO) { file.readBytes() }
    val key = ByteArray(32).also(random::nextBytes)
    val nonce = ByteArray(12).also(random::nextBytes)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    val sealed = File.createTempFile("cordn", ".bin")
    try {
        withContext(Dispatchers.IO) { sealed.writeBytes(nonce + cipher.doFinal(plain)) }
        val uploaded = mediaUploader.upload(SelectedMedia(MediaUri(sealed.toURI().toString()), "application/octet-stream"), CompressorQuality.UNCOMPRESSED, server, account.signer)
        val attachment = CordnAttachment(uploaded.url ?: error("the media server gave no URL"), mimeType, file.name, plain.size.toLong(), sha256(plain).toHexKey(), key.toHexKey())
        val session = account.cordnRuntime?.sessionOrNull(room.coordinatorPubKey) ?: throw IllegalStateException("Not connected to the group's coordinator")
        session.manager.post(room.gid, visibleBody = caption.ifBlank { null }, attachment = attachment)
        account.cordnRuntime?.refreshRoom(room.coordinatorPubKey, room.gid)
    } finally {
        sealed.delete()
    }
}

/** Sends the file staged in [chatFileUploadState] with its caption. */
internal suspend fun sendAttachment(
    mediaUploader: MediaUploader,
    accountViewModel: AccountViewModel,
    room: CordnGroupChatroom,
    chatFileUploadState: ChatFileUploadState,
) {
    val media = chatFileUploadState.selected ?: return
    val file = media.uri.file() ?: throw IllegalArgumentException("Not a local file: ${media.uri}")
    sendSealedFile(mediaUploader, accountViewModel, room, file, media.mimeType, chatFileUploadState.caption)
}

/** Downloads an attachment and opens its seal; null when the server does not have it. */
suspend fun openAttachment(attachment: CordnAttachment): ByteArray {
    val sealed = com.bririria.quartz.nipB7Blossom.BlossomClient().download(attachment.url)
    val key = attachment.key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
    return cipher.doFinal(sealed, 12, sealed.size - 12).also {
        require(sha256(it).toHexKey() == attachment.sha256) { "the attachment does not match its hash" }
    }
}

/** A voice note is its recording sent as an attachment. */
suspend fun AccountViewModel.sendVoiceNote(
    room: CordnGroupChatroom,
    voice: RecordingResult,
    text: String,
) = sendSealedFile(host.mediaUploader, this, room, voice.file.toFile(), voice.mimeType, text)
