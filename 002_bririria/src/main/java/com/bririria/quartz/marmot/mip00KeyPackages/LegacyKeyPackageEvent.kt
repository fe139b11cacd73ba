/*
 * Reads a kind-443 key package's MLS settings, relays and client name from its tags. These readers
 * are exposed through the PublishedKeyPackage interface.
 */
package com.bririria.quartz.marmot.mip00KeyPackages

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer

/**
 * A key package on kind 443 (Marmot MIP-00): the TLS-encoded KeyPackage in the content, its
 * `mls_protocol_version`, `mls_ciphersuite`, `relays` and `client` in tags.
 */
@Immutable
class LegacyKeyPackageEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig),
    PublishedKeyPackage {
    override fun mlsCiphersuite(): String? = value("mls_ciphersuite")

    override fun mlsProtocolVersion(): String? = value("mls_protocol_version")

    /**
     * All relays sit in one tag after its name, and entries that do not normalize are dropped.
     * Without a relays tag the result is null. With a relays tag but no valid URL the result is an
     * empty list.
     */
    override fun allRelays(): List<NormalizedRelayUrl>? =
        tags.firstOrNull { it.isNotEmpty() && it[0] == "relays" }?.drop(1)?.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }

    override fun clientName(): String? = value("client")

    /**
     * Blank values are skipped, so a later tag of the same name can supply one.
     */
    private fun value(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.takeIf { t[0] == name && it.isNotBlank() } }

    companion object {
        const val KIND = 443
    }
}
