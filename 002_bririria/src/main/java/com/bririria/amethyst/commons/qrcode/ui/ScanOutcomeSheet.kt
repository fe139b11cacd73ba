/*
 * Shows a fallback dialog for a scanned payload: a title from its kind, its raw text unless it
 * holds a secret, and buttons chosen by its type. Both dismissal paths, tapping outside and the
 * close button, go through onClear. The dialog keeps no state of its own, and the action buttons
 * only call their callbacks without closing it.
 */
package com.bririria.amethyst.commons.qrcode.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.qrcode.ScannedPayload
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.close
import com.bririria.amethyst.commons.resources.copy_to_clipboard
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Shows a scanned [payload] the app could not act on, with what can still be done with it: a web
 * address opens through [onOpenUri], a bare hex key is offered as its npub through
 * [onAddFollowNpub], and any payload can be copied through [onCopyToClipboard]. A payload holding a
 * secret is not shown, only copied. [onClear] closes the sheet.
 */
@Composable
fun ScanOutcomeSheet(
    payload: ScannedPayload,
    onClear: () -> Unit,
    onOpenUri: (String) -> Unit,
    onCopyToClipboard: (String) -> Unit,
    onAddFollowNpub: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClear,
        title = { Text(payload.kindLabel()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A secret-bearing payload shows a warning in place of its text, so nothing secret
                // is drawn on screen.
                if (payload.containsSecret) {
                    Text("This code holds secret material; it is not shown here.", color = MaterialTheme.colorScheme.error)
                } else {
                    Text(payload.raw, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only web addresses and hex keys get an action; every other kind leaves just the
                // copy button.
                when (payload) {
                    is ScannedPayload.Web -> TextButton(onClick = { onOpenUri(payload.url) }) { Text("Open link") }
                    is ScannedPayload.HexKey -> TextButton(onClick = { onAddFollowNpub(payload.npub) }) { Text("Use as npub") }
                    else -> {}
                }
                // Copying uses the raw text for every kind, including a secret-bearing one.
                TextButton(onClick = { onCopyToClipboard(payload.raw) }) { Text(stringRes(Res.string.copy_to_clipboard)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onClear) { Text(stringRes(Res.string.close)) }
        },
    )
}

/**
 * This when is an expression with no else branch, so a new ScannedPayload kind will not compile
 * until it gets a label here.
 */
private fun ScannedPayload.kindLabel(): String =
    when (this) {
        is ScannedPayload.Nostr -> "Nostr link"
        is ScannedPayload.NostrConnect -> "Remote signer connection"
        is ScannedPayload.Bunker -> "Remote signer (bunker)"
        is ScannedPayload.WalletConnect -> "Wallet connection"
        is ScannedPayload.Lightning -> "Lightning payment request"
        is ScannedPayload.Cashu -> "Cashu token"
        is ScannedPayload.Web -> "Web address"
        is ScannedPayload.HexKey -> "Hex key"
        is ScannedPayload.PrivateKey -> "Private key"
        is ScannedPayload.Unknown -> "Unrecognized code"
    }
