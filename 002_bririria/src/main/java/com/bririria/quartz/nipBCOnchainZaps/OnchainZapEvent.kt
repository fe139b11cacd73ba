/*
 * Reads and writes kind-8333 zaps; build writes the `i`, `p`, `amount`, `e`, `k` and `alt` tags
 * the readers take back, though the readers allow several recipients where build writes one.
 */
package com.bririria.quartz.nipBCOnchainZaps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * An on-chain zap (draft NIP, kind 8333), written by the payer: the transaction (`i`
 * `bitcoin:tx:<txid>`), the recipients (`p`), the claimed total in sats (`amount`), the zapped event
 * (`e`, with its kind in `k`) and an `alt` text; the content is the payer's comment.
 */
@Immutable
class OnchainZapEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Only an `i` tag starting with `bitcoin:tx:` counts, and the prefix is cut: `bitcoin:tx:abc`
     * gives `abc`.
     */
    fun txid(): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "i" && it.startsWith(TX_PREFIX) }?.removePrefix(TX_PREFIX) }

    fun recipients(): List<HexKey> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "p" } }

    /**
     * Zero, not null, when there is no numeric `amount`; a non-number lets the next `amount` tag
     * count.
     */
    fun claimedSats(): Long = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "amount" }?.toLongOrNull() } ?: 0L

    fun zappedPost(): HexKey? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "e" } }

    companion object {
        const val KIND = 8333
        const val TX_PREFIX = "bitcoin:tx:"

        fun build(
            txid: String,
            recipient: HexKey,
            sats: Long,
            comment: String,
            zappedEvent: Event? = null,
        ): EventTemplate<OnchainZapEvent> =
            eventTemplate(KIND, comment) {
                add(arrayOf("i", TX_PREFIX + txid))
                add(arrayOf("p", recipient))
                add(arrayOf("amount", sats.toString()))
                // The `e` and `k` tags are written only when an event is zapped, and always
                // together.
                zappedEvent?.let {
                    add(arrayOf("e", it.id))
                    add(arrayOf("k", it.kind.toString()))
                }
                // With sats 5000 this reads `On-chain zap of 5000 sats`.
                add(arrayOf("alt", "On-chain zap of $sats sats"))
            }
    }
}
