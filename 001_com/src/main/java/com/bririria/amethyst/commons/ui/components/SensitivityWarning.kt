/*
 * Gates a note's content behind a NIP-36 warning, based on its first content-warning tag. A tag
 * ["content-warning","spoilers"] gives the reason "spoilers", a bare ["content-warning"] gives "",
 * and no tag gives null, which shows the content directly. The empty-tag check in the reason
 * lookup keeps an empty tag from being indexed.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.sensitive_content
import com.bririria.amethyst.commons.resources.show_anyway
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * The NIP-36 reason of [note]'s event: the value of its `content-warning` tag, "" when the tag has
 * none, null when the event carries no such tag.
 */
fun contentWarningReason(note: Note): String? =
    note.event?.tags?.firstOrNull { it.isNotEmpty() && it[0] == "content-warning" }?.let { it.getOrNull(1).orEmpty() }

/**
 * Holds back [content] of a note marked sensitive (NIP-36) behind a warning with its reason, until
 * the reader asks to see it. Notes of the account itself show at once.
 */
@Composable
fun SensitivityWarning(
    note: Note,
    accountViewModel: AccountViewModel,
    content: @Composable () -> Unit,
) {
    val reason = contentWarningReason(note)
    // A note with no known author never counts as the account's own, so it stays behind the
    // warning.
    val mine = note.author?.pubkeyHex == accountViewModel.account.pubKey
    // The revealed flag is saveable and keyed by note id, so it survives recreation and resets
    // when the composable is reused for another note.
    var shown by rememberSaveable(note.idHex) { mutableStateOf(false) }
    if (reason == null || mine || shown) {
        content()
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringRes(Res.string.sensitive_content), style = MaterialTheme.typography.titleSmall)
        // A blank reason still shows the heading and button, just without a reason line.
        if (reason.isNotBlank()) {
            Text(reason, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Revealing changes only local UI state. The note and its tags are not modified.
        OutlinedButton(onClick = { shown = true }) { Text(stringRes(Res.string.show_anyway)) }
    }
}
