/*
 * Shows the account's Cashu wallet and drives its two mint actions: adding sats through a
 * lightning payment and sending ecash as a token. The balance is the sum of the amounts of the
 * proofs the wallet's flow emits, so it redraws whenever that flow changes. Both actions go
 * through the local run helper, which sets the shared working flag that disables the buttons until
 * its coroutine ends. Sending also tracks its own CashuSendTokenFlowState, shown under the
 * buttons.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.wallet.CashuSendTokenFlowState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The account's Cashu wallet: its balance at the mint, sats added from the lightning wallet
 * ([payInvoice] pays the mint's invoice: null when paid, else why not), and ecash sent as a token to copy.
 */
@Composable
fun CashuWalletSection(
    account: Account,
    payInvoice: suspend (String) -> String?,
    onMints: () -> Unit,
) {
    val wallet = account.cashuWallet
    val proofs by wallet.proofs.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    var amount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    // Kept apart from error: it is Idle until the first send, then Working, then Ready with the
    // token or Failed, and it stays on screen until the next send.
    var sendFlow by remember { mutableStateOf<CashuSendTokenFlowState>(CashuSendTokenFlowState.Idle) }

    // Launches block in the composition's scope with working set and any old error cleared. Any
    // exception other than cancellation becomes the error text, and working goes back to false
    // after success or failure. Cancellation is rethrown so that leaving the screen stops the
    // coroutine instead of showing it as a mint refusal.
    fun run(block: suspend () -> Unit) {
        working = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The mint refused"
            }
            working = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Cashu", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onMints) { Text("Cashu mints") }
        val mint = wallet.mint
        if (mint == null) {
            Text("No Cashu mint: set AMETHYST_CASHU_MINT")
            // Without a mint the section ends here, so no balance, amount field or actions are
            // drawn.
            return@Column
        }
        Text("${proofs.sumOf { it.amount }} sats at ${mint.url}", modifier = Modifier.testTag("cashu_balance"))
        // Non-digits are dropped as they are typed, so pasting "1,000" leaves "1000".
        OutlinedTextField(amount, { amount = it.filter(Char::isDigit) }, label = { Text("Amount (sats)") }, singleLine = true, modifier = Modifier.testTag("cashu_amount"))
        // An empty field, or digits too long for a Long, read as 0, which keeps both buttons
        // disabled.
        val sats = amount.toLongOrNull() ?: 0
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Deposit failures reach the shared error text through the catch in run.
            Button(onClick = { run { wallet.deposit(sats, payInvoice) } }, enabled = sats > 0 && !working) { Text("Add from lightning") }
            Button(
                onClick = {
                    sendFlow = CashuSendTokenFlowState.Working
                    run {
                        // Failures of sendToken are caught here and become a Failed state, so they
                        // appear in the send-flow area and never set the shared error text.
                        sendFlow =
                            try {
                                CashuSendTokenFlowState.Ready(wallet.sendToken(sats))
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                CashuSendTokenFlowState.Failed(e.message ?: "The mint refused")
                            }
                    }
                },
                enabled = sats > 0 && !working,
            ) { Text("Send as token") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("cashu_error")) }
        when (val state = sendFlow) {
            is CashuSendTokenFlowState.Ready -> {
                SelectionContainer { Text(state.token, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("cashu_token")) }
                OutlinedButton(onClick = { scope.launch { copyTokenToClipboard(clipboard, state) } }) { Text("Copy token") }
            }
            is CashuSendTokenFlowState.Failed -> Text(state.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("cashu_error"))
            CashuSendTokenFlowState.Working -> Text("Swapping at the mint…")
            CashuSendTokenFlowState.Idle -> {}
        }
    }
}
