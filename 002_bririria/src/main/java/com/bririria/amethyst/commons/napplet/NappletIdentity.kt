package com.bririria.amethyst.commons.napplet

import androidx.compose.runtime.Immutable

/**
 * The addressable identity of a napplet — everything that names *which* napplet this is,
 * but not any per-mount state (instances, reconcilers, scroll, sandbox).
 *
 * Constructed from a manifest event (kind:35129, kind:15129 or kind:5129).
 */
@Immutable
data class NappletIdentity(
    /** Author of the manifest event. */
    val authorPubKey: String,
    /** d-tag: the napplet's stable identifier within the author's namespace. */
    val identifier: String,
    /** sha256 of the bundle. Null until manifest is fetched. */
    val aggregateHash: String? = null,
    /**
     * Per-manifest-mount instance id. Treat it as opaque; format is implementation-defined.
     */
    val instanceId: String? = null,
    /**
     * The Nostr event kind that declares this napplet: [35129] (addressable manifest
     * with a d-tag), [15129] (replaceable manifest, author + aggregate-hash identity),
     * or [5129] (immutable release manifest, id + aggregate-hash identity). Set for
     * bundle bytes to be stored under an id derived from the manifest event; null when
     * there is no resolved manifest.
     */
    val manifestKind: Int? = null,
    /**
     * Hex id of the kind:5129 release manifest when that is what declares the napplet.
     * Required when [manifestKind] is 5129.
     */
    val manifestEventId: String? = null,
    /**
     * Whether this napplet is mounted directly from a rendered manifest event
     * ([rememberInlineNapplet]) rather than a navigable napplet route.
     */
    val inline: Boolean = false,
) {
    /** Convenience: `<author>:<d>` addressable coordinate. */
    val coordinate: String = "$authorPubKey:$identifier"

    /**
     * The bundle-cache ownership coordinate: an id derived from the manifest event plus a hash
     * pin. It embeds the declaring [manifestKind] so 35129, 15129 and 5129 entries for the same
     * `author:d` (or release id) never share one another's bytes.
     */
    val storageCoordinate: String =
        when (manifestKind) {
            // Addressable manifests key by author, d-tag and hash. For example, author "ab", d
            // "chat" and hash "ff" give "35129:ab:chat:ff".
            35129 -> "35129:$coordinate:${aggregateHash ?: ""}"
            // The d-tag is left out, so a replaceable manifest is keyed by author and hash only.
            15129 -> "15129:$authorPubKey:${aggregateHash ?: ""}"
            // Throws IllegalArgumentException during construction, including copy(), if kind 5129
            // has no manifestEventId.
            5129 -> "5129:${requireNotNull(manifestEventId)}:${aggregateHash ?: ""}"
            else -> "$coordinate:${aggregateHash ?: ""}"
        }

    /**
     * The per-mount in-memory-store coordinate: [storageCoordinate] plus this mount's
     * [instanceId], so two instances of one napplet keep independent storage.
     */
    val instanceStorageCoordinate: String = "$storageCoordinate:instance:${instanceId ?: ""}"
}
