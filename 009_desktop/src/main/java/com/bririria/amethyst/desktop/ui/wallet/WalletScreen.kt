/*
 * Keeps all Wallet screen state in local remembered holders and hands the network work to helper
 * functions, which are given the holders they update. Without a logged-in account it draws
 * nothing; while the mints flag is set it shows only the mint recommendations. The NWC connection
 * decides between a connect prompt and the balance, receive and send sections, and the Cashu
 * section is drawn in both cases. Each change of connection clears the last invoice made and
 * reloads the balance. A connect dialog is laid on top when requested.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.ui.components.LocalNoticeHost
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.CashuMintRecommendationsScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.CashuWalletSection
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.pasteLnInvoiceFirst
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import kotlinx.coroutines.launch

/**
 * The Wallet screen (from the rail): connect a Nostr Wallet Connect wallet by its address, see its
 * balance, make an invoice and copy it, pay a pasted invoice; disconnect.
 */
@Composable
fun WalletScreen(
    sessionManager: AccountSessionManager,
    paymentHandler: NwcPaymentHandler,
) {
    // Unless the session is logged in, this returns before any state is remembered, so nothing is
    // drawn without an account.
    val account = sessionManager.accountContent.collectAsState().value as? AccountState.LoggedIn ?: return
    // Null while no wallet is connected; the sections below branch on it.
    val connection by account.account.nwcConnection.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = LocalNoticeHost.current
    val clipboard = LocalClipboard.current
    // Null means no balance is known yet. Together with isLoadingBalance it picks the balance
    // text.
    val balanceSats = remember { mutableStateOf<Long?>(null) }
    val isLoadingBalance = remember { mutableStateOf(false) }
    val showConnectDialog = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val generatedInvoice = remember { mutableStateOf<String?>(null) }
    val isGenerating = remember { mutableStateOf(false) }
    val invoice = remember { mutableStateOf("") }
    val sendState = remember { mutableStateOf<SendState>(SendState.Idle) }
    val isPaying = remember { mutableStateOf(false) }
    val showMints = remember { mutableStateOf(false) }
    // Replaces the whole screen while set. The effect below is out of composition meanwhile, so
    // coming back runs it again, which clears the made invoice and reloads the balance.
    if (showMints.value) {
        // The view model is remembered per account; the trailing callback returns to the wallet.
        return CashuMintRecommendationsScreen(remember(account) { AccountViewModel(account.account) }) { showMints.value = false }
    }

    // Does nothing without a connection. The loading flag is set before launching, so the refresh
    // button is disabled at once, and refreshBalance is given both holders to update.
    fun refresh() {
        val current = connection ?: return
        isLoadingBalance.value = true
        scope.launch { refreshBalance(paymentHandler, current, snackbarHostState, balanceSats, isLoadingBalance) }
    }
    // Keyed on the connection, so it runs on first show, after a connect and after a disconnect.
    // An invoice made for the previous wallet is cleared each time.
    LaunchedEffect(connection) {
        generatedInvoice.value = null
        refresh()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Copied to a local so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val current = connection
        if (current == null) {
            Text("No wallet connected. Connect a Nostr Wallet Connect wallet by its nostr+walletconnect:// address.")
            Button(onClick = { showConnectDialog.value = true }) { Text("Connect wallet") }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(MaterialSymbols.AccountBalanceWallet, contentDescription = null)
                // A known balance wins over the loading flag: a balance of 2100 shows "2100 sats"
                // even during a refresh. With no balance, the flag chooses between the loading
                // text and the unknown text.
                Text(
                    balanceSats.value?.let { "$it sats" } ?: if (isLoadingBalance.value) "Loading balance…" else "Balance unknown",
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.testTag("wallet_balance"),
                )
                // Disabled while loading, so clicks cannot stack up overlapping balance requests.
                IconButton(onClick = { refresh() }, enabled = !isLoadingBalance.value) { Icon(MaterialSymbols.Refresh, contentDescription = "Refresh balance") }
            }
            current.lud16?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(onClick = {
                scope.launch {
                    // The notice is shown only after clearWalletConnection returns.
                    clearWalletConnection(sessionManager, account, balanceSats)
                    showSnackbarMessage(snackbarHostState, "Wallet disconnected")
                }
            }) { Text("Disconnect") }

            HorizontalDivider()
            Text("Receive", style = MaterialTheme.typography.titleMedium)
            // Keeps digits only, so the amount can never be negative or fractional.
            OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit) }, label = { Text("Amount (sats)") }, singleLine = true)
            OutlinedTextField(description.value, { description.value = it }, label = { Text("Description") }, singleLine = true)
            // Enabled only when the digits parse to more than 0. "0", and a 20-digit number that
            // overflows Long, both leave the button disabled, so toLong on click does not throw.
            // The old invoice is cleared before the request so it does not show beside the new
            // one.
            Button(
                onClick = {
                    isGenerating.value = true
                    generatedInvoice.value = null
                    scope.launch { generateInvoice(paymentHandler, current, amount.value.toLong(), snackbarHostState, description, generatedInvoice, isGenerating) }
                },
                enabled = !isGenerating.value && (amount.value.toLongOrNull() ?: 0) > 0,
            ) { Text(if (isGenerating.value) "Making invoice…" else "Make invoice") }
            // Shown only once an invoice exists; the text can be selected and copied.
            generatedInvoice.value?.let { made ->
                SelectionContainer { Text(made, modifier = Modifier.testTag("wallet_invoice"), style = MaterialTheme.typography.bodySmall) }
                OutlinedButton(onClick = { scope.launch { clipboard.setText(made) ; showInvoiceCopiedNotice(snackbarHostState) } }) {
                    Icon(MaterialSymbols.ContentCopy, contentDescription = null)
                    Text("Copy invoice")
                }
            }

            HorizontalDivider()
            Text("Send", style = MaterialTheme.typography.titleMedium)
            // Every edit works out the send state again. Text from which bolt11AmountSats reads an
            // amount becomes ReadyToPay, trimmed of surrounding blanks, while the field keeps the
            // raw text. Anything else becomes Idle, which also clears a shown payment error.
            fun onInvoice(text: String) {
                invoice.value = text
                sendState.value = if (ZapReceiptEvent.bolt11AmountSats(text) != null) SendState.ReadyToPay(text.trim()) else SendState.Idle
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(invoice.value, { onInvoice(it) }, label = { Text("Lightning invoice") }, singleLine = true, modifier = Modifier.weight(1f).testTag("wallet_pay_field"))
                IconButton(onClick = {
                    scope.launch {
                        // The paste helper writes into the field's state directly, so the send
                        // state is then worked out from whatever the field holds.
                        pasteLnInvoiceFirst(clipboard, invoice)
                        onInvoice(invoice.value)
                    }
                }) { Icon(MaterialSymbols.ContentPaste, contentDescription = "Paste invoice") }
            }
            (sendState.value as? SendState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("wallet_pay_error")) }
            // Null unless the current text is a payable invoice; it enables the Pay button and
            // supplies the amount in its label.
            val ready = sendState.value as? SendState.ReadyToPay
            Button(
                onClick = {
                    val state = ready ?: return@Button
                    isPaying.value = true
                    scope.launch {
                        // On success the field and send state reset and the balance reloads;
                        // sendState is passed for the other outcomes. isPaying is cleared once the
                        // call returns, whatever it reported.
                        payAndReportSend(paymentHandler, state, current, onSuccess = {
                            invoice.value = ""
                            sendState.value = SendState.Idle
                            refresh()
                            scope.launch { showPaymentSuccess(snackbarHostState) }
                        }, sendState)
                        isPaying.value = false
                    }
                },
                enabled = ready != null && !isPaying.value,
            ) { Text(if (isPaying.value) "Paying…" else ready?.let { "Pay ${ZapReceiptEvent.bolt11AmountSats(it.bolt11)?.toPlainString()} sats" } ?: "Pay") }
        }
        HorizontalDivider()
        // Sits outside the connection branch, so the Cashu section shows even without NWC. Its pay
        // callback reads the connection when called. It returns null on success, after starting a
        // balance refresh, or an error message otherwise; the trailing lambda opens the mint
        // recommendations.
        CashuWalletSection(account.account, payInvoice = { bolt11 ->
            when (val paid = connection?.let { paymentHandler.payInvoice(bolt11, it) }) {
                null -> "No wallet connected"
                is NwcPaymentHandler.PaymentResult.Success -> null.also { refresh() }
                is NwcPaymentHandler.PaymentResult.Error -> paid.message
                NwcPaymentHandler.PaymentResult.Timeout -> "Payment timed out"
            }
        }) { showMints.value = true }
    }

    // uri and refused are remembered inside this branch, so they start empty each time the dialog
    // opens.
    if (showConnectDialog.value) {
        val uri = remember { mutableStateOf("") }
        val refused = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showConnectDialog.value = false },
            title = { Text("Connect wallet") },
            text = {
                OutlinedTextField(
                    uri.value,
                    { uri.value = it; refused.value = false },
                    label = { Text("nostr+walletconnect://…") },
                    isError = refused.value,
                    supportingText = { if (refused.value) Text("Not a whole nostr+walletconnect:// address") },
                    modifier = Modifier.fillMaxWidth().testTag("wallet_uri_field"),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        connectWallet(sessionManager, account, uri.value, snackbarHostState, showConnectDialog)
                        // If connectWallet left the dialog open, the address counts as refused and
                        // the field shows the error text; typing into the field clears it.
                        refused.value = showConnectDialog.value
                    }
                }) { Text("Connect") }
            },
            dismissButton = { TextButton(onClick = { showConnectDialog.value = false }) { Text("Cancel") } },
        )
    }
}
