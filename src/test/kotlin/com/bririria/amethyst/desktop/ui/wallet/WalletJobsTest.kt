/*
 * Tests the wallet screen and its jobs against a local relay and a local NWC wallet service. For
 * Cashu they also use a local mint that is paid through that wallet. Setup starts these for each
 * test, gives the wallet two accounts of 10,000 sats and closes them in reverse order. The UI
 * tests log in through DesktopAppModules over a temporary directory and drive AppShell. The other
 * tests call refreshBalance, generateInvoice and payAndReportSend directly and read the Compose
 * states these fill. Amounts given to makeInvoice are millisats, as the balance checks show.
 */
package com.bririria.amethyst.desktop.ui.wallet

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.desktop.AppContent
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.app.DesktopAppServices
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppShell
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.stubs.cashu.LocalCashuMint
import com.bririria.stubs.nwc.LocalNwcWallet
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import java.math.BigDecimal
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WalletJobsTest {
    /**
     * Owns everything a test talks to, and use() closes it even when an assertion fails.
     */
    private class Setup : AutoCloseable {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        /**
         * The wallet service answers on the first relay of the list, the same relay the client is
         * connected to.
         */
        val wallet = LocalNwcWallet(client, relays.first(), log = {}).start()
        /**
         * addWallet returns a connection address, which is parsed into the form the handler takes.
         * Alice is the paying side in these tests and bob the invoicing one.
         */
        val alice = Nip47WalletConnect.parse(wallet.addWallet("alice", 10_000))
        val bob = Nip47WalletConnect.parse(wallet.addWallet("bob", 10_000))
        /**
         * Every request through this handler waits at most ten seconds for the wallet's answer.
         */
        val handler = NwcPaymentHandler(client, timeoutMs = 10_000)

        /**
         * Runs refreshBalance to completion into a fresh state and returns what it wrote, or null
         * if it wrote nothing. The value is in whole sats.
         */
        fun balanceSats(connection: Nip47WalletConnect.Nip47URINorm): Long? {
            val balance = mutableStateOf<Long?>(null)
            runBlocking { refreshBalance(handler, connection, SnackbarHostState(), balance, mutableStateOf(true)) }
            return balance.value
        }

        /**
         * The wallet service stops before the client and relay it answers through.
         */
        override fun close() {
            wallet.stop()
            client.close()
            relay.stop(1000)
        }
    }

    @Test
    fun theWalletIsConnectedFromTheRailByItsAddressShowsItsBalanceAndIsDisconnectedAMalformedAddressIsRefused() {
        Setup().use { s ->
            val modules = DesktopAppModules(s.client, s.relays, Files.createTempDirectory("wallet").toFile())
            val sessionManager = modules.sessionManager
            runBlocking { sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // The account's npub is the key under which the NWC connection is stored and later
            // looked up.
            val npub = (sessionManager.accountContent.value as AccountState.LoggedIn).npub
            try {
                runUiTest {
                    setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, DesktopAppServices(modules), s.client, s.relays) } }
                    onNodeWithContentDescription("Wallet").performScrollTo().performClick()
                    onNodeWithText("Connect wallet").performClick()
                    // An address whose key part is not a key must be refused with a message,
                    // leaving the field on screen for another try.
                    onNodeWithTag("wallet_uri_field").performTextInput("nostr+walletconnect://not-a-key?relay=ws://localhost")
                    onNodeWithText("Connect").performClick()
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Not a whole nostr+walletconnect:// address").fetchSemanticsNodes().isNotEmpty() }
                    // Replacing the text, rather than appending to it, puts alice's real address
                    // in the same field.
                    onNodeWithTag("wallet_uri_field").performTextReplacement(s.alice.toUri())
                    onNodeWithText("Connect").performClick()
                    // The balance of 10,000 sats appears once the wallet answers through the
                    // relay, and the wait allows up to twenty seconds.
                    waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("10000 sats").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithTag("wallet_uri_field").assertDoesNotExist()
                    // The connection is kept for the account, until Disconnect.
                    assertEquals(s.alice.toUri(), sessionManager.localPreferences.loadNwcConnection(npub))
                    assertEquals(s.alice, sessionManager.loggedInAccount()?.nwcConnection?.value)
                    onNodeWithText("Disconnect").performClick()
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Connect wallet").fetchSemanticsNodes().isNotEmpty() }
                }
                // After Disconnect, nothing is stored any more for that npub.
                assertEquals(null, runBlocking { sessionManager.localPreferences.loadNwcConnection(npub) })
            } finally {
                modules.close()
            }
        }
    }

    @Test
    fun theCashuWalletIsFilledFromTheLightningWalletSendsATokenAndOpensTheMintDirectory() {
        Setup().use { s ->
            val mint = LocalCashuMint(s.wallet, log = {}).start()
            // The mint url is handed over in a system property, which is cleared in finally so
            // later tests start without it.
            System.setProperty("amethyst.cashu.mint", mint.url)
            val modules = DesktopAppModules(s.client, s.relays, Files.createTempDirectory("wallet").toFile())
            val sessionManager = modules.sessionManager
            val account = runBlocking { sessionManager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // Alice's address is set for the account before the UI starts, so the wallet screen
            // opens already connected.
            runBlocking { sessionManager.setNwcConnection((sessionManager.accountContent.value as AccountState.LoggedIn).npub, s.alice.toUri()) }
            try {
                runUiTest {
                    setContent { AppContent(sessionManager) { AppShell(it, sessionManager, modules, DesktopAppServices(modules), s.client, s.relays) } }
                    onNodeWithContentDescription("Wallet").performScrollTo().performClick()
                    onNodeWithTag("cashu_amount").performScrollTo().performTextInput("100")
                    onNodeWithText("Add from lightning").performScrollTo().performClick()
                    // The 100 sats minted at the local mint show up as the Cashu balance.
                    waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("100 sats at ${mint.url}").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithTag("cashu_amount").performScrollTo().performTextReplacement("30")
                    onNodeWithText("Send as token").performScrollTo().performClick()
                    // Sending 30 sats as a token leaves 100 - 30 = 70 sats.
                    waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("70 sats at ${mint.url}").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Copy token").performScrollTo().performClick()
                    onNodeWithText("Cashu mints").performScrollTo().performClick()
                    onNodeWithText("Mint directory").assertExists()
                }
                // The Cashu wallet holds 70 sats, and alice's lightning balance fell by the 100
                // sats minted: 10,000 - 100 = 9,900.
                assertEquals(70, account.cashuWallet.balanceSats)
                assertEquals(9_900, s.balanceSats(s.alice))
            } finally {
                System.clearProperty("amethyst.cashu.mint")
                modules.close()
                mint.stop()
            }
        }
    }

    @Test
    fun theCashuWalletsCoinsComeBackAtTheNextStart() {
        Setup().use { s ->
            val mint = LocalCashuMint(s.wallet, log = {}).start()
            System.setProperty("amethyst.cashu.mint", mint.url)
            val nsec = NSec.create(KeyPair().privKey!!.toHexKey())
            // Two DesktopAppModules on separate fresh directories stand for two runs of the app.
            // The first is closed after the deposit and before the second logs in with the same
            // key.
            val before = DesktopAppModules(s.client, s.relays, Files.createTempDirectory("wallet").toFile())
            val modules = DesktopAppModules(s.client, s.relays, Files.createTempDirectory("wallet").toFile())
            try {
                val account = runBlocking { before.sessionManager.login(nsec) }
                // deposit pays the mint's invoice through alice's wallet. The lambda returns the
                // message of a failed payment, or null when it succeeds.
                runBlocking { account.cashuWallet.deposit(79) { (s.handler.payInvoice(it, s.alice) as? NwcPaymentHandler.PaymentResult.Error)?.message } }
                before.close()
                runBlocking { modules.sessionManager.login(nsec) }
                runUiTest {
                    setContent { AppContent(modules.sessionManager) { AppShell(it, modules.sessionManager, modules, DesktopAppServices(modules), s.client, s.relays) } }
                    onNodeWithContentDescription("Wallet").performScrollTo().performClick()
                    // The second run shows the 79 sats deposited in the first.
                    waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("79 sats at ${mint.url}").fetchSemanticsNodes().isNotEmpty() }
                }
            } finally {
                System.clearProperty("amethyst.cashu.mint")
                modules.close()
                mint.stop()
            }
        }
    }

    @Test
    fun anInvoiceMadeFor21SatsAsksTheWalletFor21Sats() {
        Setup().use { s ->
            val invoice = mutableStateOf<String?>(null)
            val generating = mutableStateOf(true)
            // generateInvoice writes the invoice text into the invoice state and clears the
            // generating flag when it is done.
            runBlocking { generateInvoice(s.handler, s.bob, 21, SnackbarHostState(), mutableStateOf(""), invoice, generating) }
            assertEquals(BigDecimal(21), ZapReceiptEvent.bolt11AmountSats(invoice.value!!))
            assertEquals(false, generating.value)
        }
    }

    @Test
    fun payingAnInvoiceTheWalletIssuedMovesTheLedgerAndAnUnknownOneShowsTheWalletsError() {
        Setup().use { s ->
            val made = runBlocking { s.handler.makeInvoice(s.bob, 21_000, null) } as NwcPaymentHandler.InvoiceResult.Success
            val sendState = mutableStateOf<SendState>(SendState.Idle)
            var paid = false
            // The callback sets paid only when this payment goes through.
            runBlocking { payAndReportSend(s.handler, SendState.ReadyToPay(made.invoice), s.alice, { paid = true }, sendState) }
            assertTrue(paid)
            // Twenty-one sats move between the accounts: alice has 10,000 - 21 = 9,979 and bob
            // 10,000 + 21 = 10,021.
            assertEquals(9_979L, s.balanceSats(s.alice))
            assertEquals(10_021L, s.balanceSats(s.bob))

            // Paid twice, or an invoice the wallet never issued: the wallet's error, the balance stays.
            runBlocking { payAndReportSend(s.handler, SendState.ReadyToPay(made.invoice), s.alice, { paid = false }, sendState) }
            // Paying the same invoice a second time ends in an Error state that carries the
            // wallet's message.
            assertEquals(SendState.Error("The invoice is already paid", SendState.Idle), sendState.value)
            // An invoice string that this wallet service never issued.
            val unknown = "lnbc210n1" + "q".repeat(52)
            runBlocking { payAndReportSend(s.handler, SendState.ReadyToPay(unknown), s.alice, { paid = false }, sendState) }
            assertEquals(SendState.Error("Unknown invoice: this wallet service did not issue it", SendState.Idle), sendState.value)
            // paid is still true because neither failure ran its callback, so the callback fires
            // only on success.
            assertTrue(paid)
            assertEquals(9_979L, s.balanceSats(s.alice))
        }
    }

    @Test
    fun aWalletThatNeverAnswersTimesOut() {
        Setup().use { s ->
            val silent = s.alice.copy(pubKeyHex = KeyPair().pubKey.toHexKey())
            val sendState = mutableStateOf<SendState>(SendState.Idle)
            // A handler with a 500 ms timeout keeps the test short, and payAndReportSend turns the
            // timeout into an Error state.
            runBlocking { payAndReportSend(NwcPaymentHandler(s.client, timeoutMs = 500), SendState.ReadyToPay("lnbc10n1qq"), silent, {}, sendState) }
            assertEquals(SendState.Error("Payment timed out", SendState.Idle), sendState.value)
        }
    }

    @Test
    fun theBalanceShowsWholeSatsOfTheWalletsMillisats() {
        Setup().use { s ->
            val made = runBlocking { s.handler.makeInvoice(s.bob, 1_999, null) } as NwcPaymentHandler.InvoiceResult.Success
            assertIs<NwcPaymentHandler.PaymentResult.Success>(runBlocking { s.handler.payInvoice(made.invoice, s.alice) })
            // 10,000,000 - 1,999 millisats: 9,998 whole sats.
            assertEquals(9_998L, s.balanceSats(s.alice))
        }
    }
}
