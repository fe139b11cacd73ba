package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.service.uploads.MediaUploader
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.ChatFileUploadState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.utils.Log

/**
 * Sends the staged attachment through [sendAttachment] and clears the staged state on success.
 * [attaching]/[attachError] bracket the upload for the UI; on failure the exception message,
 * or [uploadFailed] when there is none, is shown.
 */
suspend fun uploadAttachment(
    mediaUploader: MediaUploader,
    accountViewModel: AccountViewModel,
    room: CordnGroupChatroom,
    chatFileUploadState: ChatFileUploadState,
    uploadFailed: String,
    attaching: MutableState<Boolean>,
    attachError: MutableState<String?>,
) {
    attaching.value = true
    // Clear any earlier failure so an old message doesn't stay next to a new attempt.
    attachError.value = null
    try {
        sendAttachment(mediaUploader, accountViewModel, room, chatFileUploadState)
        // Reset runs only after sendAttachment returns. On failure the staged file is kept for a
        // retry.
        chatFileUploadState.reset()
    } catch (e: Exception) {
        Log.w("CordnGroupChat", "attachment failed in ${room.gid}: ${e.message}", e)
        attachError.value = e.message ?: uploadFailed
    } finally {
        // Runs on success, failure and cancellation alike, so attaching never stays true.
        attaching.value = false
    }
}
