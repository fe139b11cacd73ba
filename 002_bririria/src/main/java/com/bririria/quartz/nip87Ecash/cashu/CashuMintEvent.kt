/*
 * Reads and writes kind-38172 mint announcements; each reader takes the first non-blank value of
 * its tag through one private lookup, and build writes exactly the tags those readers look for.
 */
package com.bririria.quartz.nip87Ecash.cashu

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * A Cashu mint's announcement (NIP-87, kind 38172): `d` the mint's public key, `u` its URL, `nuts`
 * the NUTs it supports (`1,2,3,…`), `n` its network; the content may hold kind-0-style JSON.
 */
@Immutable
class CashuMintEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * A blank value is skipped, so a later tag of the same name can supply it.
     */
    private fun tag(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == name && it.isNotBlank() } }

    fun mintPubKey(): String? = tag("d")

    fun url(): String? = tag("u")

    /**
     * Split on commas, trimmed, non-numbers dropped: `1, 2,x,4` gives [1, 2, 4]; no tag gives an
     * empty list.
     */
    fun nuts(): List<Int> = tag("nuts")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()

    fun network(): String? = tag("n")

    companion object {
        const val KIND = 38172

        fun build(
            mintPubKey: String,
            url: String,
            nuts: List<Int>,
            network: String = "mainnet",
        ): EventTemplate<CashuMintEvent> =
            eventTemplate(KIND, "") {
                add(arrayOf("d", mintPubKey))
                add(arrayOf("u", url))
                // An empty list writes an empty value, which tag() treats as absent, so nuts()
                // then returns an empty list.
                add(arrayOf("nuts", nuts.joinToString(",")))
                add(arrayOf("n", network))
            }
    }
}
