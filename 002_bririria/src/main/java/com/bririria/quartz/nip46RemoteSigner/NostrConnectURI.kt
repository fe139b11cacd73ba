package com.bririria.quartz.nip46RemoteSigner

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import java.net.URLDecoder
import java.net.URLEncoder

/** A remote signer's address (NIP-46): `bunker://<signer pubkey>?relay=<url>&relay=…&secret=<s>`. */
class NostrConnectURI(
    val remotePubkey: HexKey,
    val relays: List<NormalizedRelayUrl>,
    val secret: String?,
) {
    companion object {
        /** Reads a `bunker://` address; throws [IllegalArgumentException] if it is not one. */
        fun parseBunker(uri: String): NostrConnectURI {
            val text = uri.trim()
            // The prefix check is case-sensitive.
            require(text.startsWith("bunker://")) { "not a bunker:// address" }
            val rest = text.removePrefix("bunker://")
            // The key is lowercased before validation, so an uppercase hex key is accepted and
            // stored in lower case.
            val pubKey = rest.substringBefore('?').lowercase()
            require(isValid(pubKey)) { "the bunker address names no signer key" }
            // Only values are decoded, not names. Pieces without '=' are dropped, and an address
            // with no '?' gives no parameters at all.
            val params =
                rest.substringAfter('?', "").split('&').filter { '=' in it }.map {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
                }
            // Relays that fail to normalize are skipped and repeats collapse to one; only the
            // first secret counts, and it may be null.
            return NostrConnectURI(
                pubKey,
                params.filter { it.first == "relay" }.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it.second) }.distinct(),
                params.firstOrNull { it.first == "secret" }?.second,
            )
        }

        /**
         * The address a client shows for a signer to scan or paste:
         * `nostrconnect://<client pubkey>?relay=…&secret=…&name=…`.
         */
        fun buildNostrConnect(
            clientPubkey: HexKey,
            relays: List<NormalizedRelayUrl>,
            secret: String,
            metadata: BunkerClientMetadata?,
        ): String {
            val params =
                relays.map { "relay=" + URLEncoder.encode(it.url, Charsets.UTF_8) } +
                    ("secret=" + URLEncoder.encode(secret, Charsets.UTF_8)) +
                    listOfNotNull(metadata?.name?.let { "name=" + URLEncoder.encode(it, Charsets.UTF_8) }, metadata?.url?.let { "url=" + URLEncoder.encode(it, Charsets.UTF_8) })
            // A secret is always present, so the '?' prefix always starts a real parameter list.
            return "nostrconnect://$clientPubkey" + params.joinToString("&", prefix = "?")
        }

        /** Reads a `nostrconnect://` address: the client's key, its relays and its secret. */
        fun parseNostrConnect(uri: String): NostrConnectURI = parseBunker("bunker://" + uri.trim().removePrefix("nostrconnect://").also { require(uri.trim().startsWith("nostrconnect://")) { "not a nostrconnect:// address" } })

        fun buildBunker(
            remotePubkey: HexKey,
            relays: List<NormalizedRelayUrl>,
            secret: String?,
        ): String {
            val params = relays.map { "relay=" + URLEncoder.encode(it.url, Charsets.UTF_8) } + listOfNotNull(secret?.let { "secret=" + URLEncoder.encode(it, Charsets.UTF_8) })
            // With no relays and no secret, the address is the bare key with no '?'.
            return "bunker://$remotePubkey" + if (params.isEmpty()) "" else params.joinToString("&", prefix = "?")
        }
    }
}
