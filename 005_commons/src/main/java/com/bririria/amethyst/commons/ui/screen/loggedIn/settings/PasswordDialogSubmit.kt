/*
 * Submits the password dialog: by mode it verifies the typed password, changes it to null, or
 * changes it to the new value through the prompter. It then clears the working flag and either
 * calls onDone or writes the lockout or wrong-password text into the error state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.ui.privacylock.CredentialPrompter
import com.bririria.amethyst.commons.ui.privacylock.PromptResult

internal suspend fun submitPasswordDialog(
    mode: PasswordDialogMode,
    prompter: CredentialPrompter,
    onDone: () -> Unit,
    lockedOutStr: String,
    wrongStr: String,
    current: MutableState<String>,
    asksCurrent: Boolean,
    new: MutableState<String>,
    working: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val result =
        when (mode) {
            PasswordDialogMode.Confirm -> {
                val pw = current.value.toCharArray()
                prompter.verifyPassword(pw)
            }

            PasswordDialogMode.Remove -> {
                val pw = current.value.toCharArray()
                prompter.changePassword(pw, null)
            }

            else -> {
                // The current password is passed only when the dialog asks for it; otherwise null
                // goes in its place.
                val currentPw = if (asksCurrent) current.value else null
                prompter.changePassword(currentPw?.toCharArray(), new.value.toCharArray())
            }
        }
    // Cleared before the result is handled, so every outcome ends the working state.
    working.value = false
    when (result) {
        PromptResult.Success -> {
            onDone()
        }

        PromptResult.TemporaryLockout -> {
            error.value = lockedOutStr
        }

        else -> {
            error.value = wrongStr
        }
    }
}
