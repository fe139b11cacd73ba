/*
 * Tracks the chain tip and re-checks on-chain zaps against the transactions a backend reports.
 * reverifyOnchainZapsForNote fetches each unconfirmed zap's transaction, looks up the recipients'
 * bitcoin addresses in the cache and stores the entry that verified derives. verified has no side
 * effects: it decides status and paid amount from the transaction's outputs. backend is a
 * function, so it is read again on each poll and check, and a null backend means no checks run.
 */
package com.bririria.amethyst.commons.model.nipBCOnchainZaps

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.OnchainZapEntry
import com.bririria.amethyst.commons.model.OnchainZapStatus
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.OnchainBackend
import com.bririria.quartz.nipBCOnchainZaps.chain.OnchainTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * Checks on-chain zaps against a chain backend ([backend], the `AMETHYST_ONCHAIN_BACKEND` setting):
 * the zap's transaction must pay the recipients' Bitcoin addresses (their profiles' `bitcoin`); what it
 * pays them is the verified amount. [onchainTipHeightFlow] follows the chain's tip while observed.
 */
class OnchainZapResolver(
    private val cache: LocalCache,
    private val backend: () -> OnchainBackend?,
    tipPollMillis: Long = 10_000,
) {
    /**
     * The IO dispatcher suits blocking backend calls, and SupervisorJob keeps one failing child
     * from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Polling runs only while someone collects the flow, and stops once the last subscriber
     * leaves.
     */
    val onchainTipHeightFlow: StateFlow<Long?> =
        flow {
            while (true) {
                // A missing backend or a failing call emits null instead of ending the loop.
                emit(backend()?.let { runCatching { it.tipHeight() }.getOrNull() })
                delay(tipPollMillis)
            }
        }.stateIn(scope, SharingStarted.WhileSubscribed(), null)

    /** Checks each of [note]'s on-chain zaps that is not confirmed yet and keeps what the chain shows. */
    suspend fun reverifyOnchainZapsForNote(note: Note) {
        // With no backend, entries keep their stored state.
        val chain = backend() ?: return
        // Confirmed entries are final and are never fetched again.
        note.onchainZaps.values.filter { it.status != OnchainZapStatus.CONFIRMED }.forEach { entry ->
            val zap = entry.source.event as? OnchainZapEvent ?: return@forEach
            // A failed fetch skips the entry and leaves its stored state. A zap with no txid gives
            // a null tx and is therefore marked invalid.
            val tx = zap.txid()?.let { runCatching { chain.transaction(it) }.getOrElse { return@forEach } }
            // Recipients that are not cached, or that have no bitcoin field, add no address.
            val addresses = zap.recipients().mapNotNullTo(HashSet()) { cache.getUserIfExists(it)?.info?.bitcoin }
            note.putOnchainZap(verified(entry, tx, addresses))
        }
    }

    companion object {
        /** [entry] as [tx] shows it to the recipients' [addresses]. */
        fun verified(
            entry: OnchainZapEntry,
            tx: OnchainTransaction?,
            addresses: Set<String>,
        ): OnchainZapEntry {
            // No transaction means nothing was paid.
            if (tx == null) return entry.copy(status = OnchainZapStatus.INVALID, verifiedSats = 0)
            // Without addresses the payment cannot be checked, so the entry is unverified rather
            // than invalid.
            if (addresses.isEmpty()) return entry.copy(status = OnchainZapStatus.UNVERIFIED, verifiedSats = 0)
            // Outputs are address-and-sats pairs: with outputs (A, 1000), (B, 500), (A, 200) and
            // addresses {A}, paid is 1200.
            val paid = tx.outputs.filter { it.first in addresses }.sumOf { it.second }
            val status =
                when {
                    paid == 0L -> OnchainZapStatus.INVALID
                    // Paid, but not in a block yet.
                    tx.blockHeight == null -> OnchainZapStatus.PENDING
                    else -> OnchainZapStatus.CONFIRMED
                }
            return entry.copy(status = status, verifiedSats = paid)
        }
    }
}
