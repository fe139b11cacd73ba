/*
 * Builds nutzap templates and reads them back. build writes one `proof` tag per proof, then the
 * mint, the recipient and the unit, in that order. proofs and mint read those same tags back.
 */
package com.bririria.quartz.nip61Nutzaps

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * A nutzap (NIP-61, kind 9321): Cashu proofs locked to the recipient (`proof` [proof JSON] each), the
 * mint (`u`), the recipient (`p`) and the unit; the content is the sender's comment.
 */
@Immutable
class NutzapEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Values come back as written and in tag order, and the proof JSON is not parsed. An empty
     * value is kept.
     */
    fun proofs(): List<String> = tags.mapNotNull { t -> t.getOrNull(1)?.takeIf { t[0] == "proof" } }

    /**
     * Returns the first `u` tag that has a second element, even a blank one.
     */
    fun mint(): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "u" } }

    companion object {
        const val KIND = 9321

        fun build(
            proofs: List<String>,
            mint: String,
            recipient: HexKey,
            comment: String,
        ): EventTemplate<NutzapEvent> =
            eventTemplate(KIND, comment) {
                proofs.forEach { add(arrayOf("proof", it)) }
                add(arrayOf("u", mint))
                add(arrayOf("p", recipient))
                // The unit is always `sat`, and build offers no other.
                add(arrayOf("unit", "sat"))
            }
    }
}
