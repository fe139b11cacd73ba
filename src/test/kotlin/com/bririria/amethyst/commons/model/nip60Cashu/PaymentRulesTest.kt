/*
 * Tests payment rules that are pure functions: clink offer parsing and amount checks, fee tier
 * rates, and Cashu blind signatures with amount splitting and token encoding. It also covers
 * on-chain zap verification and the mint directory's merging and ranking. Each test feeds fixed
 * inputs and compares exact results, including the problem messages shown to the user.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.OnchainZapEntry
import com.bririria.amethyst.commons.model.OnchainZapStatus
import com.bririria.amethyst.commons.model.nipBCOnchainZaps.OnchainZapResolver
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment.clinkAmountProblem
import com.bririria.amethyst.commons.ui.screen.loggedIn.wallet.FeeTier
import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent
import com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.FeeEstimates
import com.bririria.quartz.nipBCOnchainZaps.chain.OnchainTransaction
import fr.acinq.secp256k1.Secp256k1
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PaymentRulesTest {
    @Test
    fun clinkOffersRoundTripAndTheAmountMustFitThePriceOrTheRange() {
        val offer = NOffer("ab".repeat(32), "wss://relay.example", "tips", NOffer.PriceType.FIXED, 21)
        assertEquals(offer, NOffer.parse(offer.toBech32()))
        assertNull(NOffer.parse("npub1xyz"))
        // A fixed offer of 21 rejects 20 and accepts exactly 21; the variable range 1 to 1000 is
        // inclusive, so 1000 passes and 1001 is refused.
        assertEquals("This offer's price is 21 sats", clinkAmountProblem(offer, null, 20))
        assertNull(clinkAmountProblem(offer, null, 21))
        val variable = offer.copy(priceType = NOffer.PriceType.VARIABLE, priceSats = null)
        assertEquals("This offer takes 1 to 1000 sats", clinkAmountProblem(variable, SatRange(1, 1000), 1001))
        assertNull(clinkAmountProblem(variable, SatRange(1, 1000), 1000))
    }

    @Test
    fun eachFeeTierPaysItsTargetsRate() {
        val fees = FeeEstimates(8.0, 5.0, 3.0, 1.0)
        // Three tiers take four estimates: the tiers use the first, third and fourth rates, and no
        // tier uses 5.0.
        assertEquals(listOf(8.0, 3.0, 1.0), FeeTier.entries.map { it.rate(fees) })
    }

    @Test
    fun blindSignaturesUnblindToTheMintsSignatureAndTokensRoundTrip() {
        val k = RandomInstance.bytes(32)
        val mintKey = Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(k))
        val r = RandomInstance.bytes(32)
        // Blinding with r, signing with k, then unblinding with r and k's compressed public key
        // must give a signature that verifies only for this secret and k.
        val c = CashuBdhke.unblind(CashuBdhke.sign(CashuBdhke.blind("secret", r), k), r, mintKey)
        assertTrue(CashuBdhke.verify("secret", c, k))
        assertFalse(CashuBdhke.verify("other secret", c, k))
        assertFalse(CashuBdhke.verify("secret", c, RandomInstance.bytes(32)))
        // 21 is 10101 in binary, so it splits into the powers 1, 4 and 16.
        assertEquals(listOf(1L, 4L, 16L), CashuBdhke.split(21))
        val proofs = listOf(CashuProof(16, "00ab", "s1", "02cd"), CashuProof(4, "00ab", "s2", "03ef"))
        val token = CashuToken.encode("https://mint.one", proofs)
        assertTrue(token.startsWith("cashuA"))
        assertEquals("https://mint.one" to proofs, CashuToken.decode(token))
        // Keeping the token body but changing the version letter must fail to decode.
        assertNull(CashuToken.decode("cashuB" + token.drop(6)))
    }

    @Test
    fun anOnchainZapIsVerifiedByWhatItsTransactionPaysTheRecipient() {
        val entry = OnchainZapEntry(Note("0".repeat(64)), OnchainZapStatus.UNVERIFIED, 5000, 0)
        val tx = OnchainTransaction("t", listOf("bcrt1qalice" to 2100L, "bcrt1qchange" to 7000L), null)
        // With no transaction the zap is INVALID, and with no known addresses it stays UNVERIFIED.
        // A match counts only the output to the recipient (2100, not the 7000 change) and stays
        // PENDING until the transaction has a block height, then becomes CONFIRMED. Paying none of
        // the addresses makes it INVALID.
        assertEquals(OnchainZapStatus.INVALID, OnchainZapResolver.verified(entry, null, setOf("bcrt1qalice")).status)
        assertEquals(OnchainZapStatus.UNVERIFIED, OnchainZapResolver.verified(entry, tx, emptySet()).status)
        assertEquals(entry.copy(status = OnchainZapStatus.PENDING, verifiedSats = 2100), OnchainZapResolver.verified(entry, tx, setOf("bcrt1qalice")))
        assertEquals(OnchainZapStatus.CONFIRMED, OnchainZapResolver.verified(entry, tx.copy(blockHeight = 5), setOf("bcrt1qalice")).status)
        assertEquals(OnchainZapStatus.INVALID, OnchainZapResolver.verified(entry, tx, setOf("bcrt1qbob")).status)
    }

    @Test
    fun theDirectoryMergesUrlsAndRanksByFollowsThenByRecommenders() {
        fun <T : Event> sign(
            signer: NostrSignerInternal,
            template: com.bririria.quartz.nip01Core.signers.EventTemplate<T>,
        ): T = Event.fromJson(signer.signSync<Event>(template.createdAt, template.kind, template.tags, template.content).toJson()) as T
        val users = List(3) { NostrSignerInternal(KeyPair()) }
        val announcement = sign(users[0], CashuMintEvent.build("k", "https://Mint.One/", listOf(1)))
        val recommendations =
            listOf(
                sign(users[0], MintRecommendationEvent.build("https://mint.one", "")),
                sign(users[1], MintRecommendationEvent.build("https://mint.one/", "")),
                sign(users[2], MintRecommendationEvent.build("https://mint.two", "")),
            )
        val entries = CashuMintDirectory.entries(listOf(announcement), recommendations, setOf(users[2].pubKey))
        // The three spellings of mint one merge into one entry that keeps the announcement's URL
        // and counts two recommenders. Mint two still ranks first with one recommender, because
        // that recommender is followed.
        assertEquals(listOf("https://mint.two", "https://Mint.One/"), entries.map { it.url })
        assertEquals(listOf(1, 2), entries.map { it.recommendationCount })
        assertEquals(listOf(users[2].pubKey), entries[0].followsRecommenderPubkeys)
        assertEquals(announcement, entries[1].announcement)
    }
}
