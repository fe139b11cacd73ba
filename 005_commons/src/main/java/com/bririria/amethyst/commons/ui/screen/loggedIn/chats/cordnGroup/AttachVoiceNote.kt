/*
 * Sends a voice note with optional text to a group room, reporting progress and errors through two
 * Compose states the caller observes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.audio.RecordingResult
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.utils.Log

internal suspend fun attachVoiceNote(
    accountViewModel: AccountViewModel,
    room: CordnGroupChatroom,
    voice: RecordingResult,
    text: String,
    uploadFailed: String,
    attaching: MutableState<Boolean>,
    attachError: MutableState<String?>,
) {
    attaching.value = true
    // Clears any earlier error so a successful retry shows none.
    attachError.value = null
    try {
        accountViewModel.sendVoiceNote(room, voice, text)
    } catch (e: Exception) {
        Log.w("CordnGroupChat", "voice note failed in ${room.gid}: ${e.message}", e)
        // Falls back to the caller's text when the exception carries no message.
        attachError.value = e.message ?: uploadFailed
    } finally {
        attaching.value = false
    }
}
