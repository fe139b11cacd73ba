/*
 * Reads and writes kind-38000 mint recommendations; it implements the addressable contract itself,
 * building the address from kind, author and the `d` value, and build sets that `d` value to the
 * mint url.
 */
package com.bririria.quartz.nip87Ecash.recommendation

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.AddressableEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent

/**
 * A user's recommendation of a mint (NIP-87, kind 38000): `k` the recommended kind (38172 for
 * Cashu), `d` the mint's id, `u` [url, `cashu`]; the content is the user's review.
 */
@Immutable
class MintRecommendationEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig),
    AddressableEvent {
    /**
     * The first `d` tag's value is used even when blank; with no `d` tag the result is the empty
     * string rather than null, so address() never fails for a missing tag.
     */
    override fun dTag(): String = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "d" } } ?: ""

    override fun address(): Address = Address(kind, pubKey, dTag())

    /**
     * A `k` tag whose value is not a number is passed over and the next `k` tag is tried.
     */
    fun recommendedKind(): Int? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "k" }?.toIntOrNull() }

    /**
     * Only the second element counts; the `cashu` marker that build puts third is not checked.
     */
    fun mintUrl(): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "u" && it.isNotBlank() } }

    companion object {
        const val KIND = 38000

        /** A recommendation of the Cashu mint at [url]; its `d` is the url, so one user keeps one per mint. */
        fun build(
            url: String,
            review: String,
        ): EventTemplate<MintRecommendationEvent> =
            eventTemplate(KIND, review) {
                add(arrayOf("k", CashuMintEvent.KIND.toString()))
                add(arrayOf("d", url))
                add(arrayOf("u", url, "cashu"))
            }
    }
}
