/*
 * Builds and reads the event that says where a user takes nutzaps. build gives every mint the unit
 * `sat` and writes one `pubkey` tag. mints and p2pkPubKey read the URLs and the key back.
 */
package com.bririria.quartz.nip61Nutzaps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * Where a user takes nutzaps (NIP-61, kind 10019): the mints they accept (`mint` [url, unit…]), the
 * public key nutzaps are locked to (`pubkey`) and the relays to send them to (`relay`).
 */
@Immutable
class NutzapInfoEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Returns only the URL and drops the units after it. Blank URLs are skipped.
     */
    fun mints(): List<String> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "mint" && it.isNotBlank() } }

    /**
     * Returns the first non-blank `pubkey` value, or null when there is none.
     */
    fun p2pkPubKey(): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "pubkey" && it.isNotBlank() } }

    companion object {
        const val KIND = 10019

        fun build(
            mints: List<String>,
            p2pkPubKey: String,
        ): EventTemplate<NutzapInfoEvent> =
            eventTemplate(KIND, "") {
                // Writes one tag per mint in list order, keeping duplicates.
                mints.forEach { add(arrayOf("mint", it, "sat")) }
                add(arrayOf("pubkey", p2pkPubKey))
            }
    }
}
