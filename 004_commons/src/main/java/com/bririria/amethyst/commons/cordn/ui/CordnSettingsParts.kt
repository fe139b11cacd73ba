/*
 * Compose building blocks for the Cordn settings screens: a spaced form column, a button label
 * with a spinner, a line on a coordinator's health, and a card of what a coordinator can learn
 * from a group. None of them holds state; each draws only what it is given.
 */
package com.bririria.amethyst.commons.cordn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.cordn.client.CoordinatorHealth
import com.bririria.cordn.client.ExposureNote
import com.bririria.cordn.client.GroupExposure
import java.text.DateFormat
import java.util.Date

/** The fields and buttons of one settings section, spaced as a form. */
@Composable
fun SettingsFormBlock(content: @Composable ColumnScope.() -> Unit) {
    // Full width, with 4 dp above and below and 8 dp between children.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** A button's [label], with a spinner before it while [busy]. */
@Composable
fun BusyLabel(
    busy: Boolean,
    label: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The 16 dp spinner with a 2 dp stroke sits before the label, 8 dp away.
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(label)
    }
}

/** When the coordinator last answered, and the last error while it is down. */
@Composable
fun CoordinatorHealthRow(
    state: CoordinatorHealth.State,
    modifier: Modifier = Modifier,
) {
    val text =
        when {
            // Being down wins over an earlier success, so a coordinator that answered before but
            // fails now shows its error; a down state without an error says "no answer".
            state.isDown() -> "Not answering: ${state.lastError ?: "no answer"}"
            // lastSuccessAt is in seconds, hence the factor of 1000 for Date: a value of 90
            // becomes Date(90000). The time is shown in the locale's short format.
            state.lastSuccessAt != null -> "Answered at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.lastSuccessAt * 1000))}"
            else -> "Not reached yet"
        }
    // Uses the error color only while down, and the muted onSurfaceVariant otherwise.
    Text(text, modifier, color = if (state.isDown()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

/**
 * One user-facing sentence per note. The when is an expression over every ExposureNote constant,
 * so a new constant will not compile until it has a sentence here.
 */
private fun ExposureNote.text(): String =
    when (this) {
        ExposureNote.MEMBERSHIP_IS_IDENTIFIED -> "The coordinator's operator knows which accounts are in the group."
        ExposureNote.GROUPS_LINKED_BY_SESSION -> "Your groups on this coordinator can be linked to each other."
        ExposureNote.SINGLE_OPERATOR_HOLDS_HISTORY -> "One operator holds the group's history."
        ExposureNote.PUBLICATION_IS_A_SIGNED_RECORD -> "A published key package is a signed public record."
        ExposureNote.MESSAGE_SIZES_UNPADDED -> "Message sizes are visible."
        ExposureNote.ENCRYPTION_NOT_PINNED -> "Nobody has confirmed how this group is encrypted."
    }

/** What running a group on this coordinator exposes: content, membership, messaging and the notes. */
@Composable
fun CordnExposureCard(exposure: GroupExposure) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("What the coordinator sees", style = MaterialTheme.typography.titleSmall)
            // Each level is shown as its enum constant's name in lower case, joined by middle
            // dots.
            Text("Content: ${exposure.content.name.lowercase()} · membership: ${exposure.membership.name.lowercase()} · messaging: ${exposure.messaging.name.lowercase()}", style = MaterialTheme.typography.bodySmall)
            // One bullet per note that notes() returns, in the order it returns them.
            exposure.notes().forEach { Text("• " + it.text(), style = MaterialTheme.typography.bodySmall) }
        }
    }
}
