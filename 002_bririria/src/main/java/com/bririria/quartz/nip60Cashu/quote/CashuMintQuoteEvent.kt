/*
 * Reads the public `mint` tag of a mint quote event, and leaves the encrypted quote in content
 * undecoded.
 */
package com.bririria.quartz.nip60Cashu.quote

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray

/**
 * A pending mint quote of a Cashu wallet (NIP-60, kind 7374): the quote id is encrypted in
 * `content`; the `mint` tag names the mint it was asked of.
 */
@Immutable
class CashuMintQuoteEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Returns the first `mint` tag with a non-blank value, or null when there is none.
     */
    fun mint(): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == "mint" && it.isNotBlank() } }

    companion object {
        const val KIND = 7374
    }
}
