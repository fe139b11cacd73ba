/*
 * Drives the profile payment sheet end to end against a local relay and a local NWC wallet that
 * also serves lightning addresses, checking balances through the UI text and then through the
 * wallet itself. Each test starts the servers, publishes the payee's kind 0 profile, logs a fresh
 * account in and gives it Alice's wallet connection, then renders ProfileScreen for the payee and
 * clicks through the sheet. The order matters: the profile must be on the relay before the screen
 * loads, and the NWC connection must be set after login because it reads the logged-in state.
 * Every server and system property is torn down in a finally block so later tests start clean.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithTag
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.ProfileScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import com.bririria.amethyst.desktop.connectRelays
import com.bririria.amethyst.desktop.nwc.NwcPaymentHandler
import com.bririria.amethyst.desktop.relaysFromSetting
import com.bririria.amethyst.desktop.ui.AppNavigator
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip61Nutzaps.NutzapEvent
import com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent
import com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent
import com.bririria.stubs.cashu.LocalCashuMint
import com.bririria.stubs.chain.LocalChainBackend
import com.bririria.stubs.clink.LocalClinkPeer
import com.bririria.stubs.nwc.LocalNwcWallet
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ProfilePaymentSheetTest {
    /**
     * Pays 21 sats by lightning address, then tries 20000 sats, which is more than Alice's 10000,
     * and expects the wallet's refusal to appear in the sheet.
     */
    @Test
    fun payingAnotherUserBySheetMovesTheWalletLedgerAndALowBalanceShowsTheWalletsError() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        // The relay binds a free port, so the relay setting is built from the port it actually
        // got.
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        // The wallet talks NWC over the same relay, so relay and client must be up first.
        val wallet = LocalNwcWallet(client, relays.first(), log = {}).serveLightningAddresses().start()
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("pay").toFile())
        // Lets lightning-address lookups go over plain http, which the local wallet serves; it is
        // cleared in the finally block.
        System.setProperty("amethyst.lnurl.scheme", "http")
        try {
            // Alice's connection string is kept raw for setNwcConnection, while Bob's is parsed so
            // his balance can be read directly at the end.
            val alice = wallet.addWallet("alice", 10_000)
            val bob = Nip47WalletConnect.parse(wallet.addWallet("bob", 10_000))
            val bobUser = NostrSignerInternal(KeyPair())
            runBlocking {
                val profile = """{"name":"bob","lud16":"${wallet.lightningAddress("bob")}"}"""
                // Kind 0 metadata with the lud16 field is what makes the Pay button appear;
                // publishAndConfirm returning true means the relay accepted it before the screen
                // asks for it.
                assertTrue(client.publishAndConfirm(bobUser.sign(EventTemplate<Event>(1_700_000_000L, 0, emptyArray(), profile)), relays))
            }
            val manager = modules.sessionManager
            val account = runBlocking { manager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // The cast fails unless login has already put the session into AccountState.LoggedIn.
            runBlocking { manager.setNwcConnection((manager.accountContent.value as AccountState.LoggedIn).npub, alice) }
            runUiTest {
                setContent { ProfileScreen(bobUser.pubKey, AccountViewModel(account), AppNavigator(CoroutineScope(Dispatchers.Default)), feed = {}) }
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Pay").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Pay").performClick()
                // The sheet shows the payer's balance: Alice starts at 10000 sats.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Wallet: 10000 sats").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Pay 21 sats").performClick()
                // 10000 − 21 = 9979, so this line appears only after the payment has settled in
                // Alice's wallet.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Wallet: 9979 sats").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Payment sent!").assertExists()

                // The amount field still holds the default 21, which is how the node is found.
                onNodeWithText("21").performTextReplacement("20000")
                onNodeWithText("Pay 20000 sats").performClick()
                // Waiting for the pay_failure tag rather than a text keeps the wait independent of
                // the message wording, which is checked next.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag("pay_failure").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("pay_failure").assertExists()
                onNodeWithText("Insufficient balance").assertExists()
                // The sheet stays open after the failure with the payee's other actions still
                // shown.
                onNodeWithText("Message bob").assertExists()
            }
            val bobBalance = runBlocking { NwcPaymentHandler(client).getBalance(bob) } as NwcPaymentHandler.BalanceResult.Success
            // Bob received only the 21-sat payment: (10000 + 21) × 1000 = 10_021_000 msats; the
            // refused 20000 sats never arrived.
            assertEquals(10_021_000L, bobBalance.balanceMsats)
        } finally {
            System.clearProperty("amethyst.lnurl.scheme")
            wallet.stop()
            modules.close()
            client.close()
            relay.stop(1000)
        }
    }

    /**
     * Pays 21 sats by lightning, by CLINK offer and by Cashu nutzap, pays 1000 sats on-chain after
     * a 21-sat attempt is refused as dust, and finally asks the CLINK offer for more than its 1 to
     * 1000 sat range.
     */
    @Test
    fun theSheetPaysOnceByEachMethodTheProfileOffersAndAnOfferOutOfRangeShowsItsError() {
        val relay = LocalRelay(host = "localhost", log = {}).startAndWait()
        val relays = relaysFromSetting("ws://localhost:${relay.boundPort}")
        val client = connectRelays(relays)
        val wallet = LocalNwcWallet(client, relays.first(), log = {}).serveLightningAddresses().start()
        // The CLINK peer and the Cashu mint both settle through the NWC wallet, so the wallet must
        // start before them.
        val clink = LocalClinkPeer(client, relays.first(), wallet, log = {}).start()
        val mint = LocalCashuMint(wallet, log = {}).start()
        // blockSeconds = 0 lets on-chain payments go through without waiting between blocks.
        val chain = LocalChainBackend(blockSeconds = 0, log = {}).start()
        val modules = DesktopAppModules(client, relays, Files.createTempDirectory("pay").toFile())
        System.setProperty("amethyst.lnurl.scheme", "http")
        // Points the app's on-chain backend at a payer wallet holding 100000 sats on the local
        // chain.
        System.setProperty("amethyst.onchain.backend", chain.addWallet("payer", 100_000))
        System.setProperty("amethyst.cashu.mint", mint.url)
        try {
            val alice = wallet.addWallet("alice", 10_000)
            val bob = Nip47WalletConnect.parse(wallet.addWallet("bob", 10_000))
            val bobUser = NostrSignerInternal(KeyPair())
            runBlocking {
                val offer = clink.addOffer("bob-tips", "bob", SatRange(1, 1000)).toBech32()
                // One profile offers three methods at once: a lightning address, a CLINK offer and
                // a bitcoin address.
                val profile = """{"name":"bob","lud16":"${wallet.lightningAddress("bob")}","noffer":"$offer","bitcoin":"${LocalChainBackend.addressOf("bob")}"}"""
                assertTrue(client.publishAndConfirm(bobUser.sign(EventTemplate<Event>(1_700_000_000L, 0, emptyArray(), profile)), relays))
                // A nutzap info event naming the local mint is what adds the Cashu nutzap choice
                // to the sheet.
                assertTrue(client.publishAndConfirm(bobUser.sign(NutzapInfoEvent.build(listOf(mint.url), "02" + KeyPair().pubKey.toHexKey())), relays))
            }
            val manager = modules.sessionManager
            val account = runBlocking { manager.login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            runBlocking { manager.setNwcConnection((manager.accountContent.value as AccountState.LoggedIn).npub, alice) }
            val aliceConnection = Nip47WalletConnect.parse(alice)
            // Funds the account's Cashu wallet with 100 sats by paying the mint's invoice from
            // Alice's NWC wallet; the callback returns null on success or the error message.
            runBlocking { account.cashuWallet.deposit(100) { (NwcPaymentHandler(client).payInvoice(it, aliceConnection) as? NwcPaymentHandler.PaymentResult.Error)?.message } }
            assertEquals(100, account.cashuWallet.balanceSats)
            runUiTest {
                setContent { ProfileScreen(bobUser.pubKey, AccountViewModel(account), AppNavigator(CoroutineScope(Dispatchers.Default)), feed = {}) }
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Pay").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Pay").performClick()
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Cashu nutzap").fetchSemanticsNodes().isNotEmpty() }
                // 10000 − 100 = 9900 after the Cashu deposit; waiting for the nutzap option first
                // makes sure all methods have loaded.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Wallet: 9900 sats").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Pay 21 sats").performClick()
                // The default method is lightning: 9900 − 21 = 9879.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Wallet: 9879 sats").fetchSemanticsNodes().isNotEmpty() }

                onNodeWithText("CLINK offer").performClick()
                onNodeWithText("Pay 21 sats").performClick()
                // The CLINK offer is paid from the same NWC wallet: 9879 − 21 = 9858.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Wallet: 9858 sats").fetchSemanticsNodes().isNotEmpty() }

                onNodeWithText("On-chain").performClick()
                onNodeWithText("Pay 21 sats").performClick()
                // 21 sats is under the on-chain limit of 294 shown in the message, so nothing is
                // sent.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("21 sats is below the dust limit (294)").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("21").performTextReplacement("1000")
                onNodeWithText("Pay 1000 sats").performClick()
                // On-chain payment does not touch the NWC wallet, so success is read from the zap
                // event the account publishes into the cache.
                waitUntil(timeoutMillis = 20_000) { LocalCache.notesMatching(Filter(kinds = listOf(OnchainZapEvent.KIND), authors = listOf(account.pubKey))).isNotEmpty() }

                // The field keeps the last amount, so it is set back to 21 before the next method.
                onNodeWithText("1000").performTextReplacement("21")
                onNodeWithText("Cashu nutzap").performClick()
                onNodeWithText("Pay 21 sats").performClick()
                waitUntil(timeoutMillis = 20_000) { LocalCache.notesMatching(Filter(kinds = listOf(NutzapEvent.KIND), authors = listOf(account.pubKey))).isNotEmpty() }
                // The nutzap is paid from the Cashu wallet: 100 − 21 = 79.
                assertEquals(79, account.cashuWallet.balanceSats)

                onNodeWithText("CLINK offer").performClick()
                onNodeWithText("21").performTextReplacement("2000")
                onNodeWithText("Pay 2000 sats").performClick()
                // 2000 is above the offer's range of 1 to 1000, so no invoice is issued and the
                // reason is shown.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("No invoice: The offer takes 1 to 1000 sats").fetchSemanticsNodes().isNotEmpty() }
            }
            val bobBalance = runBlocking { NwcPaymentHandler(client).getBalance(bob) } as NwcPaymentHandler.BalanceResult.Success
            // Bob got 21 by lightning and 21 through the CLINK offer: (10000 + 42) × 1000 msats.
            assertEquals(10_042_000L, bobBalance.balanceMsats)
            // The payer's chain balance dropped by the 1000 sats sent and a further 141 sats.
            assertEquals(100_000 - 1000 - 141, chain.balance("payer"))
        } finally {
            // Properties are cleared first, then servers stop in reverse order of starting.
            listOf("amethyst.lnurl.scheme", "amethyst.onchain.backend", "amethyst.cashu.mint").forEach(System::clearProperty)
            chain.stop()
            mint.stop()
            clink.stop()
            wallet.stop()
            modules.close()
            client.close()
            relay.stop(1000)
        }
    }
}
