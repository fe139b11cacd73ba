/*
 * Keeps the account's Cashu proofs in a StateFlow and changes them only through the mint. deposit
 * mints new proofs after an invoice is paid, while sendToken and nutzap both go through spend,
 * which swaps chosen proofs for the requested outputs plus change. Every change ends in keep,
 * which replaces the list and, when the signer can write, publishes the whole set encrypted to the
 * account itself. The mutex serializes spend, restore and the merge step of deposit, so two spends
 * never pick the same proofs.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip61Nutzaps.NutzapEvent
import com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The account's Cashu wallet (NIP-60) at one mint ([mint], the `AMETHYST_CASHU_MINT` setting): the
 * proofs it holds, filled from the lightning wallet through a mint quote, spent as a token or a
 * nutzap (NIP-61). Each change of its proofs is published as a kind-7375 token event, its proofs
 * NIP-44 encrypted to the account, through [publish]; the newest of them is read back through [restore].
 */
class CashuWalletState(
    val mint: CashuMintClient?,
    private val signer: NostrSigner,
    private val publish: suspend (Event) -> Unit,
) {
    private val lock = Mutex()
    private val _proofs = MutableStateFlow<List<CashuProof>>(emptyList())
    val proofs: StateFlow<List<CashuProof>> = _proofs

    /**
     * Sums the current list on every read, so it always matches the latest state of proofs.
     */
    val balanceSats: Long get() = _proofs.value.sumOf { it.amount }

    suspend fun publishEvent(event: Event) = publish(event)

    /**
     * Every operation that needs the mint fails here first when none is configured.
     */
    private fun mintOrFail(): CashuMintClient = mint ?: throw IllegalStateException("No Cashu mint: set AMETHYST_CASHU_MINT")

    /** Mints [amount] sats: asks the mint for a quote and has [payInvoice] pay its invoice (null when paid, else the reason). */
    suspend fun deposit(
        amount: Long,
        payInvoice: suspend (String) -> String?,
    ) {
        val mint = mintOrFail()
        val quote = mint.mintQuote(amount)
        // The invoice is paid before anything is minted; a non-null answer from payInvoice is the
        // failure reason and stops the deposit.
        payInvoice(quote.request)?.let { throw IllegalStateException(it) }
        val minted = mint.mint(quote.quote, amount)
        // Only the merge holds the lock, so minted proofs are added to whatever the list holds at
        // that moment rather than to an earlier copy.
        lock.withLock { keep(_proofs.value + minted) }
    }

    /** Spends [amount] sats into a token anyone can redeem at the mint. */
    suspend fun sendToken(amount: Long): String {
        // The token's proofs get plain random secrets, so whoever holds the text can redeem them.
        val sent = spend(CashuBdhke.split(amount).map { it to CashuMintClient.randomSecret() })
        return CashuToken.encode(mintOrFail().url, sent)
    }

    /** Sends [amount] sats to [recipient] as a nutzap locked to the key of their [info], published with [comment]. */
    suspend fun nutzap(
        amount: Long,
        recipient: HexKey,
        info: NutzapInfoEvent,
        comment: String,
    ) {
        val mint = mintOrFail()
        // URLs are compared without trailing slashes, so a listed mint ending in a slash still
        // matches the same URL written without one.
        require(info.mints().any { it.trimEnd('/') == mint.url.trimEnd('/') }) { "They take no nutzaps from ${mint.url}" }
        val lockKey = info.p2pkPubKey() ?: throw IllegalArgumentException("They name no key to lock nutzaps to")
        // Each output's secret locks it to the recipient's key, so only that key can redeem these
        // proofs.
        val sent = spend(CashuBdhke.split(amount).map { it to CashuMintClient.p2pkSecret(lockKey) })
        publish(signer.sign(NutzapEvent.build(sent.map { it.toJson().toString() }, mint.url, recipient, comment)))
    }

    /** Swaps enough proofs for [outputs] plus the change; keeps the change and answers the outputs' proofs. */
    private suspend fun spend(outputs: List<Pair<Long, String>>): List<CashuProof> =
        lock.withLock {
            val amount = outputs.sumOf { it.first }
            require(amount > 0) { "Nothing to send" }
            if (balanceSats < amount) throw IllegalStateException("Your Cashu wallet holds $balanceSats sats")
            val inputs = ArrayList<CashuProof>()
            // Picks proofs largest first until they cover the amount. With proofs 8, 4, 2 and 1
            // and an amount of 5, only the 8 is taken, and the change of 3 splits into 1 and 2.
            for (proof in _proofs.value.sortedByDescending { it.amount }) {
                if (inputs.sumOf { it.amount } >= amount) break
                inputs += proof
            }
            val change = CashuBdhke.split(inputs.sumOf { it.amount } - amount).map { it to CashuMintClient.randomSecret() }
            // Requested outputs come first and change after, so the mint's answer splits at
            // outputs.size.
            val swapped = mintOrFail().swap(inputs, outputs + change)
            // Spent inputs leave the list and the change joins it before the caller gets the
            // outputs; a failed swap throws before this line, so the list stays as it was.
            keep(_proofs.value - inputs.toSet() + swapped.drop(outputs.size))
            swapped.take(outputs.size)
        }

    /** Takes back the proofs of [event], the account's newest token event, when it is of this wallet's mint. */
    suspend fun restore(event: Event) =
        lock.withLock {
            // Token events are encrypted to the account's own key, so the signer decrypts a
            // message from itself.
            val content = Json.parseToJsonElement(signer.nip44Decrypt(event.content, signer.pubKey)).jsonObject
            // An event from another mint is ignored. A matching event replaces the list outright
            // rather than merging with it, and it is not republished.
            if ((content["mint"] as? JsonPrimitive)?.content == mint?.url) _proofs.value = content["proofs"]!!.jsonArray.map { CashuProof.parse(it.jsonObject) }
        }

    /**
     * The local list changes even with a read-only signer; only publishing is skipped.
     */
    private suspend fun keep(proofs: List<CashuProof>) {
        _proofs.value = proofs
        if (!signer.isWriteable()) return
        val content =
            buildJsonObject {
                put("mint", mintOrFail().url)
                put("proofs", JsonArray(proofs.map { it.toJson() }))
            }.toString()
        publish(signer.sign(eventTemplate<Event>(TOKEN_KIND, signer.nip44Encrypt(content, signer.pubKey))))
    }

    companion object {
        /** NIP-60 unspent proofs. */
        const val TOKEN_KIND = 7375

        /**
         * The system property takes precedence over the environment variable, and a blank value
         * means no mint.
         */
        fun mintFromSetting(): CashuMintClient? = (System.getProperty("amethyst.cashu.mint") ?: System.getenv("AMETHYST_CASHU_MINT"))?.takeIf { it.isNotBlank() }?.let(::CashuMintClient)
    }
}
