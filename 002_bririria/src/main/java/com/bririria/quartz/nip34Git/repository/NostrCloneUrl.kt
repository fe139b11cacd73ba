package com.bririria.quartz.nip34Git.repository

import java.net.URLEncoder

/**
 * A `nostr://` clone URL (NIP-34): `nostr://<npub>/<identifier>`, or `nostr://<npub>/<relay>/<identifier>`
 * with a relay hint; relay and identifier are percent-encoded, and a `wss://` relay drops its scheme.
 */
object NostrCloneUrl {
    fun build(
        npub: String,
        identifier: String,
        relayHint: String? = null,
    ): String {
        val relay = relayHint?.trim()?.takeIf { it.isNotEmpty() }?.removePrefix("wss://")?.trimEnd('/')
        return if (relay == null) "nostr://$npub/${encode(identifier)}" else "nostr://$npub/${encode(relay)}/${encode(identifier)}"
    }

    /**
     * URLEncoder writes spaces as "+", and this replacement turns them into %20. A literal plus
     * was already encoded as %2B, so it is not affected.
     */
    private fun encode(part: String): String = URLEncoder.encode(part, Charsets.UTF_8).replace("+", "%20")
}
