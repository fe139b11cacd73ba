/*
 * Turns key storage prompts into Material alert dialogs. Each dialog keeps its typed text in local
 * state and answers only through the prompt it was given: submit with the text, or cancel when
 * dismissed. The keyring dialog instead shows a KeyStorageStatus and leaves retry and dismissal to
 * the caller's callbacks. All secret input goes through one masked field.
 */
package com.bririria.amethyst.commons.ui.keystorage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.keystorage.KeyPrompt
import com.bririria.amethyst.commons.keystorage.KeyStorageStatus
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.key_storage_create_password_confirm
import com.bririria.amethyst.commons.resources.key_storage_create_password_mismatch
import com.bririria.amethyst.commons.resources.key_storage_create_password_text
import com.bririria.amethyst.commons.resources.key_storage_create_password_title
import com.bririria.amethyst.commons.resources.key_storage_enter_key_text
import com.bririria.amethyst.commons.resources.key_storage_enter_key_title
import com.bririria.amethyst.commons.resources.key_storage_password
import com.bririria.amethyst.commons.resources.key_storage_save_keys
import com.bririria.amethyst.commons.resources.key_storage_try_again
import com.bririria.amethyst.commons.resources.key_storage_unlock
import com.bririria.amethyst.commons.resources.key_storage_unlock_text
import com.bririria.amethyst.commons.resources.key_storage_unlock_title
import com.bririria.amethyst.commons.resources.key_storage_unlock_wrong
import com.bririria.amethyst.commons.resources.key_storage_unreachable_text
import com.bririria.amethyst.commons.resources.key_storage_key_label
import com.bririria.amethyst.commons.ui.stringRes

/** Asks for the key file's password. */
@Composable
fun UnlockKeysDialog(prompt: KeyPrompt.Unlock) {
    // Keyed on the prompt, so a new prompt object starts with an empty field, while recompositions
    // of the same prompt keep what was typed.
    var password by remember(prompt) { mutableStateOf("") }
    // Tapping outside or pressing back cancels the prompt, the same as the cancel button. The
    // unlock button stays disabled while the field is empty.
    AlertDialog(
        onDismissRequest = prompt::cancel,
        icon = { Icon(MaterialSymbols.Lock, contentDescription = null) },
        title = { Text(stringRes(Res.string.key_storage_unlock_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringRes(Res.string.key_storage_unlock_text))
                SecretField(password, { password = it }, stringRes(Res.string.key_storage_password), "key_storage_password")
                // Shown under the field only when the prompt reports a wrong password.
                if (prompt.wrongPassword) KeyStorageErrorDetails(stringRes(Res.string.key_storage_unlock_wrong))
            }
        },
        confirmButton = {
            TextButton(onClick = { prompt.submit(password) }, enabled = password.isNotEmpty()) { Text(stringRes(Res.string.key_storage_unlock)) }
        },
        dismissButton = { TextButton(onClick = prompt::cancel) { Text(stringRes(Res.string.cancel)) } },
    )
}

/** Asks for a new key file password, typed twice. */
@Composable
fun CreateKeyPasswordDialog(prompt: KeyPrompt.CreatePassword) {
    var password by remember(prompt) { mutableStateOf("") }
    // The confirmation entry, also reset with each new prompt.
    var again by remember(prompt) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = prompt::cancel,
        icon = { Icon(MaterialSymbols.Key, contentDescription = null) },
        title = { Text(stringRes(Res.string.key_storage_create_password_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringRes(Res.string.key_storage_create_password_text))
                SecretField(password, { password = it }, stringRes(Res.string.key_storage_password), "key_storage_new_password")
                SecretField(again, { again = it }, stringRes(Res.string.key_storage_create_password_confirm), "key_storage_new_password_again")
                // The mismatch note waits until the second field has text, so no error shows while
                // the first is still being typed; "abc" against "ab" shows it.
                if (again.isNotEmpty() && again != password) KeyStorageErrorDetails(stringRes(Res.string.key_storage_create_password_mismatch))
            }
        },
        confirmButton = {
            TextButton(onClick = { prompt.submit(password) }, enabled = password.isNotEmpty() && password == again) {
                // Saving is allowed only when the first field is not empty and both fields match
                // exactly. Only the first field's value is submitted.
                Text(stringRes(Res.string.key_storage_save_keys))
            }
        },
        dismissButton = { TextButton(onClick = prompt::cancel) { Text(stringRes(Res.string.cancel)) } },
    )
}

/** Asks for the private key to keep. */
@Composable
fun EnterKeyDialog(prompt: KeyPrompt.EnterKey) {
    var key by remember(prompt) { mutableStateOf("") }
    // The save button needs non-blank text, so a key made only of spaces cannot be submitted. The
    // password dialogs check only for emptiness.
    AlertDialog(
        onDismissRequest = prompt::cancel,
        icon = { Icon(MaterialSymbols.Key, contentDescription = null) },
        title = { Text(stringRes(Res.string.key_storage_enter_key_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringRes(Res.string.key_storage_enter_key_text))
                SecretField(key, { key = it }, stringRes(Res.string.key_storage_key_label), "key_storage_key")
                // Any error text the prompt carries is shown under the field.
                prompt.error?.let { KeyStorageErrorDetails(it) }
            }
        },
        confirmButton = {
            TextButton(onClick = { prompt.submit(key) }, enabled = key.isNotBlank()) { Text(stringRes(Res.string.key_storage_save_keys)) }
        },
        dismissButton = { TextButton(onClick = prompt::cancel) { Text(stringRes(Res.string.cancel)) } },
    )
}

/** Tells that the OS keyring can't be reached, with its reason; confirming tries it again. */
@Composable
fun KeyringUnreachableDialog(
    status: KeyStorageStatus.KeyringUnreachable,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This dialog takes plain callbacks: tapping outside and the cancel button both call
    // onDismiss, and the try again button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(keyStorageSymbol(status), contentDescription = null) },
        title = { Text(keyStorageDescription(status)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringRes(Res.string.key_storage_unreachable_text))
                // The status's detail text is shown as the reason below the general message.
                KeyStorageErrorDetails(status.detail)
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringRes(Res.string.key_storage_try_again)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringRes(Res.string.cancel)) } },
    )
}

/**
 * Single-line, full-width field that masks its text. The test tag lets UI tests find each field.
 */
@Composable
private fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}
