/*
 * Shows a dialog for editing the private nickname and description kept for another user, with
 * emoji autocomplete shared by both fields. Two text field states hold the edits. One effect
 * pre-fills them from userAssertions, and another watches each field's text. That watcher
 * remembers which field changed last and passes the word at its cursor to EmojiSuggestionState.
 * Picking a suggestion writes into that last-changed field.
 */
package com.bririria.amethyst.commons.nip85TrustedAssertions.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiSuggestionState
import com.bririria.amethyst.commons.model.nip85TrustedAssertions.UserAssertionsState
import com.bririria.amethyst.commons.nip30CustomEmojis.ui.ShowEmojiSuggestionList
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.nickname_dialog_explainer
import com.bririria.amethyst.commons.ui.text.currentWord

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Dialog for editing the private nickname and description of a user.
 */
@Composable
fun EditNicknameDialog(
    user: User,
    userAssertions: UserAssertionsState,
    onSave: (nickname: String?, summary: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both states start empty, which is what lets the pre-fill effect below tell an untouched
    // field from one the user has typed into.
    val nickname = rememberTextFieldState()
    val summary = rememberTextFieldState()

    // Keyed on userAssertions, so a new assertions object rebuilds the suggestion state with its
    // own emoji packs instead of keeping stale ones.
    val emojiSuggestions = remember(userAssertions) { EmojiSuggestionState(userAssertions.emojiPacks) }
    // Holds whichever field last emitted a text change. It stays null until one of the watchers
    // below emits.
    val emojiSearchBar = remember { mutableStateOf<TextFieldState?>(null) }

    // Pre-fill existing values
    LaunchedEffect(user) {
        // Existing values are copied in only when a field is still empty. Because the field states
        // are not keyed by user, a change of user keeps any typed text rather than overwriting it.
        userAssertions.petName(user.pubkeyHex)?.let { existing ->
            if (nickname.text.isEmpty()) {
                nickname.setTextAndPlaceCursorAtEnd(existing)
            }
        }
        userAssertions.summary(user.pubkeyHex)?.let { existing ->
            if (summary.text.isEmpty()) {
                summary.setTextAndPlaceCursorAtEnd(existing)
            }
        }
    }

    // Watch for emoji autocomplete triggers in both fields
    LaunchedEffect(key1 = nickname, key2 = summary) {
        // Each collect suspends indefinitely, so each field needs its own child coroutine. In a
        // single coroutine the second collector would never start.
        launch {
            snapshotFlow { nickname.text }.collect {
                emojiSearchBar.value = nickname
                // Suggestions update only while there is a plain cursor, not while a range of text
                // is selected.
                if (nickname.selection.collapsed) {
                    emojiSuggestions.processCurrentWord(currentWord(nickname))
                }
            }
        }
        launch {
            snapshotFlow { summary.text }.collect {
                emojiSearchBar.value = summary
                if (summary.selection.collapsed) {
                    emojiSuggestions.processCurrentWord(currentWord(summary))
                }
            }
        }
    }

    // On confirm, both values are trimmed and blank ones become null, so "  Bob " is saved as
    // "Bob" and "   " as null. onSave runs before onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val trimmedNickname = nickname.text.toString().trim().takeIf { it.isNotBlank() }
                    val trimmedSummary = summary.text.toString().trim().takeIf { it.isNotBlank() }
                    onSave(trimmedNickname, trimmedSummary)
                    onDismiss()
                },
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Edit Nickname") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(Res.string.nickname_dialog_explainer),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Only the nickname is held to one line; the description field below may grow to
                // several.
                OutlinedTextField(
                    state = nickname,
                    label = { Text("Private Nickname") },
                    lineLimits = TextFieldLineLimits.SingleLine,
                )

                OutlinedTextField(
                    state = summary,
                    label = { Text("Private Description") },
                )

                // Both callbacks do the same thing: insert the chosen emoji into the field in
                // emojiSearchBar, or do nothing while it is null. The list is capped at 200dp in
                // height.
                ShowEmojiSuggestionList(
                    emojiSuggestions,
                    { emojiSearchBar.value?.let { field -> emojiSuggestions.autocompleteInto(field, it) } },
                    { emojiSearchBar.value?.let { field -> emojiSuggestions.autocompleteInto(field, it) } },
                    Modifier.heightIn(max = 200.dp),
                )
            }
        },
    )
}
