/*
 * Reads the public tags of a spending history entry. Both readers keep only values that pass
 * isValid, so malformed ids or keys are skipped. A redeemed reference needs at least four elements
 * with `redeemed` in the fourth, so `["e", id, relay]` alone is not counted.
 */
package com.bririria.quartz.nip60Cashu.history

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.isValid

/**
 * A Cashu wallet's spending history entry (NIP-60, kind 7376). The amounts are encrypted in
 * `content`; a redeemed nutzap (NIP-61) stays public as an `e` tag marked `redeemed`, with its
 * sender as a `p` tag.
 */
@Immutable
class CashuSpendingHistoryEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The ids of the nutzaps this entry redeemed. */
    fun redeemedReferences(): List<HexKey> = tags.filter { it.size > 3 && it[0] == "e" && it[3] == "redeemed" && isValid(it[1]) }.map { it[1] }

    /** The senders of the redeemed nutzaps. */
    fun nutzapSenders(): List<HexKey> = tags.filter { it.size > 1 && it[0] == "p" && isValid(it[1]) }.map { it[1] }

    companion object {
        const val KIND = 7376
    }
}
