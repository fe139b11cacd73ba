/*
 * Private Compose building blocks for a broadcast banner: icon buttons for retrying, dismissing
 * and cancelling everything, plus a confirmation dialog for cancelling proof of work. Each button
 * only passes its click to the caller's lambda and keeps no state, so the caller decides what
 * retry, dismiss or cancel does. The dialog reports the user's choice through one callback that
 * takes a CancelDialogAction.
 */
package com.bririria.amethyst.commons.ui.broadcast

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_discard
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_message
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_send_without_pow
import com.bririria.amethyst.commons.resources.pow_cancel_dialog_title
import com.bririria.amethyst.commons.resources.pow_notification_cancel_all
import com.bririria.amethyst.commons.resources.retry_failed
import com.bririria.amethyst.commons.resources.dismiss
import com.bririria.amethyst.commons.ui.stringRes

// =============================================================================
// Trailing actions
// =============================================================================

@Composable
private fun RetryAction(onClick: () -> Unit) {
    // Retry uses the Refresh symbol at 18dp in the primary colour, so it is larger and stands out
    // more than the 14dp close actions below.
    IconButton(onClick = onClick) {
        Icon(
            symbol = MaterialSymbols.Refresh,
            contentDescription = stringRes(Res.string.retry_failed),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun DismissAction(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            symbol = MaterialSymbols.Close,
            contentDescription = stringRes(Res.string.dismiss),
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * This uses the same Close symbol, size and tint as DismissAction, and only the content
 * description differs, so screen readers are what tell the two apart.
 */
@Composable
private fun CancelAllAction(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            symbol = MaterialSymbols.Close,
            contentDescription = stringRes(Res.string.pow_notification_cancel_all),
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * These are the two outcomes of the cancel dialog, and closing the dialog without pressing a
 * button also yields SendWithoutPow.
 */
enum class CancelDialogAction { SendWithoutPow, Cancel }

/**
 * Confirmation dialog offering to either send the post without proof of work
 * or discard it.
 */
@Composable
private fun CancelPowConfirmDialog(onPick: (CancelDialogAction) -> Unit) {
    // Dismissing by back press or by tapping outside reports SendWithoutPow, so leaving the dialog
    // keeps the post, and only the explicit discard button yields Cancel.
    AlertDialog(
        onDismissRequest = { onPick(CancelDialogAction.SendWithoutPow) },
        title = { Text(stringRes(Res.string.pow_cancel_dialog_title)) },
        text = { Text(stringRes(Res.string.pow_cancel_dialog_message)) },
        confirmButton = {
            TextButton(onClick = { onPick(CancelDialogAction.SendWithoutPow) }) {
                Text(stringRes(Res.string.pow_cancel_dialog_send_without_pow))
            }
        },
        dismissButton = {
            TextButton(onClick = { onPick(CancelDialogAction.Cancel) }) {
                // Discard is drawn in the error colour to mark it as the destructive choice.
                Text(
                    text = stringRes(Res.string.pow_cancel_dialog_discard),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
    )
}
