/*
 * Two end-to-end screen tests that drive the UI from events put straight into LocalCache. The
 * first starts a local chain, funds a wallet for bob, and pays alice's profile address. It
 * publishes an on-chain zap event for the payment, then checks that the note card shows the amount
 * as pending until a block is mined. The second fills the cache with a Cashu mint announcement and
 * recommendations from fresh keys. It checks the directory's summary lines, then adds a
 * recommendation through the screen's text field and button.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.CashuMintRecommendationsScreen
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent
import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent
import com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.HttpOnchainBackend
import com.bririria.stubs.chain.LocalChainBackend
import com.bririria.testing.runUiTest
import kotlinx.coroutines.runBlocking
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class OnchainZapAndMintDirectoryTest {
    /**
     * Re-signs the template with this signer, round-trips it through JSON so it becomes the
     * factory's typed event, and consumes it into the cache; the parsed event is returned.
     */
    private fun <T : Event> NostrSignerInternal.consume(template: EventTemplate<T>): Event =
        Event.fromJson(signSync<Event>(template.createdAt, template.kind, template.tags, template.content).toJson()).also { LocalCache.justConsume(it, null, true) }

    @Test
    fun anOnchainZapShowsUnderItsNotePendingUntilItsBlockIsMined() {
        // The local chain is started here and stopped in finally. The test ends the pending state
        // by calling mineBlock itself.
        val chain = LocalChainBackend(blockSeconds = 0, log = {}).start()
        // Sets the amethyst.onchain.backend property to a funded wallet on the local chain. It is
        // cleared in finally so the setting does not outlive this test.
        System.setProperty("amethyst.onchain.backend", chain.addWallet("bob", 10_000))
        try {
            val alice = NostrSignerInternal(KeyPair())
            val bob = NostrSignerInternal(KeyPair())
            // Alice's kind 0 profile carries a bitcoin address on the local chain, the same
            // address the payment below is sent to.
            alice.consume(EventTemplate<Event>(1_700_000_000, 0, emptyArray(), """{"name":"alice","bitcoin":"${LocalChainBackend.addressOf("alice")}"}"""))
            val note = alice.consume(EventTemplate<Event>(1_700_000_001, 1, emptyArray(), "a note worth zapping"))
            // Bob pays 2_100 to alice's address through the HTTP backend and gets back the
            // transaction id the zap event refers to.
            val txid = runBlocking { HttpOnchainBackend(chain.addWallet("bob", 10_000)).send(LocalChainBackend.addressOf("alice"), 2_100, 1.0) }
            // The zap event ties the txid, the recipient, the amount and the note together, and
            // bob signs it.
            bob.consume(OnchainZapEvent.build(txid, alice.pubKey, 2_100, "on-chain", note))
            runUiTest {
                setContent { NoteCompose(LocalCache.getNoteIfExists(note.id)!!, mockAccountViewModel(), EmptyNav()) }
                // The 2_100 amount is shown as "2.1k" once the card has found the zap, which may
                // take a while, hence the 20 s wait.
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("2.1k").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Zapped on-chain").assertExists()
                onNodeWithContentDescription("Pending").assertExists()
                // Mining one block confirms the transaction, and the wait below passes once no
                // "Pending" node is left.
                chain.mineBlock()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("Pending").fetchSemanticsNodes().isEmpty() }
            }
        } finally {
            System.clearProperty("amethyst.onchain.backend")
            chain.stop()
        }
    }

    @Test
    fun theMintDirectoryListsAnnouncedAndRecommendedMintsAndTakesTheAccountsRecommendation() {
        val mint = NostrSignerInternal(KeyPair())
        // Announces mint.one, supporting NUTs 1, 2 and 3 on regtest, which the first summary line
        // reads back.
        mint.consume(CashuMintEvent.build("mint-key", "https://mint.one", listOf(1, 2, 3), "regtest"))
        repeat(2) { NostrSignerInternal(KeyPair()).consume(MintRecommendationEvent.build("https://mint.one/", "good")) }
        // mint.two is recommended but never announced, so it is listed as "Not announced".
        NostrSignerInternal(KeyPair()).consume(MintRecommendationEvent.build("https://mint.two", ""))
        runUiTest {
            setContent { CashuMintRecommendationsScreen(mockAccountViewModel()) {} }
            // "0 you follow" holds because every recommender is a freshly made key.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("regtest, NUTs 1,2,3 · recommended by 2 (0 you follow)").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithText("Not announced · recommended by 1 (0 you follow)").fetchSemanticsNodes().single()
            onAllNodesWithText("You have not recommended any mint yet").fetchSemanticsNodes().single()
            // Types a third URL into the tagged field and adds it as the account's own
            // recommendation.
            onNodeWithTag("mint_recommend_field").performTextInput("https://mint.three")
            onNodeWithContentDescription("Add mint").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("You have not recommended any mint yet").fetchSemanticsNodes().isEmpty() }
            // After the add, the placeholder text is gone and the new URL shows in two nodes.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("https://mint.three").fetchSemanticsNodes().size == 2 }
        }
    }
}
