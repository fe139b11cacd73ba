package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.audio.RecordingResult

/**
 * Returned from a DisposableEffect; a null pending value or null file deletes nothing.
 */
class PendingVoiceDisposer(
    private val pendingVoice: MutableState<RecordingResult?>
) : DisposableEffectResult {
    override fun dispose() {
        // Drop the recorded file of a voice message that was never sent
        pendingVoice.value?.file?.toFile()?.delete()
    }
}
