/*
 * Runs a whole payment from a profile. The form and flow state live in remembered states, and the
 * NWC wallet's balance is read whenever the connection changes. On Pay, everything goes to
 * sendPaymentByMethod along with the stage state. The status line under the fields follows stage:
 * a failure offers to message the user with its detail, and a success rereads the balance. Pay
 * stays disabled with no method, a zero or unparsable amount, or a payment in progress.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.FeeTier
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.WalletViewModel
import com.bririria.amethyst.commons.ui.wallet.WalletAppLauncher
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.FeeEstimates
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import kotlinx.coroutines.launch

/**
 * The Pay sheet of another user's profile: an amount and a comment, paid once by the chosen one of
 * the [methods] the profile offers ([metadata]'s lightning address, CLINK offer or Bitcoin address,
 * or a nutzap): lightning and CLINK invoices from the account's NWC wallet, whose balance it shows.
 */
@Composable
fun ProfilePaymentSheet(
    user: User,
    name: String,
    metadata: UserMetadata,
    methods: List<ProfilePaymentMethod>,
    accountViewModel: AccountViewModel,
    nav: INav,
    onDismiss: () -> Unit,
) {
    // One scope both launches payments and carries the stages they post; it ends when the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val account = accountViewModel.account
    // Collected, so connecting or dropping a wallet recomposes the sheet and reruns the balance
    // read.
    val connection by account.nwcConnection.collectAsState()
    // Remembered for the sheet's life; its wallets map is looked up by the wallet's client pubkey
    // in hex.
    val walletViewModel = remember { WalletViewModel() }
    val wallets by walletViewModel.wallets.collectAsState()
    val stage = remember { mutableStateOf<PaymentFlowStage>(PaymentFlowStage.Idle) }
    // Kept as text so the field can be empty; the starting amount is 21 sats.
    val amount = remember { mutableStateOf("21") }
    val message = remember { mutableStateOf("") }
    // The NWC client key in hex identifies the wallet; it is null with no connection.
    val walletId = connection?.clientKeyPair?.pubKey?.toHexKey()
    val lud16 = metadata.lnAddress().orEmpty()
    // The first offered method starts selected, or none for an empty list.
    val selectedMethod = remember { mutableStateOf(methods.firstOrNull()) }
    // Rekeyed on walletId, so a new connection becomes the bolt11 source; null sends invoices to
    // the wallet app.
    val selectedBolt11SourceId = remember(walletId) { mutableStateOf(walletId) }
    val zapType = remember { mutableStateOf(ZapReceiptEvent.ZapType.NONZAP) }
    // Parsed once per metadata; offeredBy lists CLINK only when this same parse succeeds.
    val activeOffer = remember(metadata) { mutableStateOf(metadata.noffer?.let(NOffer::parse)) }
    // These start empty and go to sendPaymentByMethod as mutable states.
    val clinkRange = remember { mutableStateOf<SatRange?>(null) }
    val fees = remember { mutableStateOf<FeeEstimates?>(null) }
    val feeTier = remember { mutableStateOf(FeeTier.MEDIUM) }
    val walletLauncher = remember { WalletAppLauncher() }

    // Does nothing with no connection; the balance is fetched under the same key walletId uses to
    // look it up.
    suspend fun readBalance() {
        val current = connection ?: return
        walletViewModel.fetchBalance(current.clientKeyPair.pubKey.toHexKey()) { Nip47WalletConnect.send(account.client, current, Request.getBalance()) }
    }
    // Reads on first show and again each time the connection changes.
    LaunchedEffect(connection) { readBalance() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pay $name") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    methods.forEach { method ->
                        FilterChip(selectedMethod.value == method, {
                            selectedMethod.value = method
                            // Switching methods clears a shown success or failure, but an
                            // in-progress label stays until its payment posts a result.
                            if (stage.value !is PaymentFlowStage.InProgress) stage.value = PaymentFlowStage.Idle
                        }, label = { Text(method.label) })
                    }
                }
                when (selectedMethod.value) {
                    ProfilePaymentMethod.LIGHTNING -> Text("Lightning: $lud16", style = MaterialTheme.typography.bodySmall)
                    // An offer with id abc and price 100 reads "CLINK offer abc (100 sats)";
                    // without a price the bracketed part is left out.
                    ProfilePaymentMethod.CLINK -> Text(activeOffer.value?.let { "CLINK offer ${it.offerId}" + (it.priceSats?.let { p -> " ($p sats)" } ?: "") } ?: "", style = MaterialTheme.typography.bodySmall)
                    ProfilePaymentMethod.ONCHAIN ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Only the fee tier is chosen here; the address comes from the
                            // metadata's bitcoin field when Pay is pressed.
                            FeeTier.entries.forEach { tier -> FilterChip(feeTier.value == tier, { feeTier.value = tier }, label = { Text(tier.label) }) }
                        }
                    ProfilePaymentMethod.CASHU -> Text("Cashu wallet: ${account.cashuWallet.balanceSats} sats", style = MaterialTheme.typography.bodySmall)
                    null -> {}
                }
                val info = walletId?.let { wallets[it] }
                Text(
                    when {
                        connection == null -> "No wallet connected: connect one in Wallet"
                        info?.balanceError != null -> info.balanceError
                        info?.balanceSats != null -> "Wallet: ${info.balanceSats} sats"
                        else -> "Reading the wallet's balance…"
                    },
                    modifier = Modifier.testTag("pay_wallet_balance"),
                )
                // Non-digits are dropped as they are typed, so "2a1" becomes "21"; an empty field
                // parses to null and disables Pay.
                OutlinedTextField(amount.value, { amount.value = it.filter(Char::isDigit) }, label = { Text("Amount (sats)") }, singleLine = true)
                OutlinedTextField(message.value, { message.value = it }, label = { Text("Comment") }, singleLine = true)
                when (val current = stage.value) {
                    PaymentFlowStage.Idle -> {}
                    is PaymentFlowStage.InProgress -> Text(current.label)
                    is PaymentFlowStage.Success -> Text(current.title, color = MaterialTheme.colorScheme.primary)
                    is PaymentFlowStage.Failure -> {
                        Text(current.detail, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("pay_failure"))
                        // Closes the sheet first, then opens a message route built from the
                        // failure's detail.
                        OutlinedButton(onClick = {
                            onDismiss()
                            nav.nav(routeForFailure(user, current.detail, accountViewModel))
                        }) { Text("Message $name") }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val sats = amount.value.toLongOrNull() ?: return@Button
                    scope.launch {
                        // Gets the states themselves rather than their values, along with every
                        // label and target it may need.
                        sendPaymentByMethod(
                            amount = sats,
                            selectedMethod = selectedMethod,
                            lud16 = lud16,
                            requestingInvoiceLabel = "Requesting an invoice from $lud16…",
                            accountViewModel = accountViewModel,
                            user = user,
                            stage = stage,
                            message = message,
                            scope = scope,
                            selectedBolt11SourceId = selectedBolt11SourceId,
                            successTitle = "Payment sent!",
                            clinkNoResponseLabel = "The offer's receiver did not answer",
                            walletLauncher = walletLauncher,
                            noWalletFoundStr = "No wallet: connect one in Wallet",
                            sentToWalletLabel = "Sent to your wallet app",
                            zapType = zapType,
                            requestingInvoiceNostrLabel = "Asking the offer's receiver for an invoice…",
                            activeOffer = activeOffer,
                            invoiceErrorLabel = "No invoice",
                            clinkRange = clinkRange,
                            buildingTxLabel = "Building the transaction…",
                            fees = fees,
                            feeTier = feeTier,
                            onchainAddressTarget = metadata.bitcoin.orEmpty(),
                            sendingNutzapLabel = "Sending the nutzap…",
                        )
                        // Checked after the call returns, and only a success rereads the balance.
                        if (stage.value is PaymentFlowStage.Success) readBalance()
                    }
                },
                enabled = selectedMethod.value != null && (amount.value.toLongOrNull() ?: 0) > 0 && stage.value !is PaymentFlowStage.InProgress,
            ) { Text("Pay ${amount.value} sats") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
