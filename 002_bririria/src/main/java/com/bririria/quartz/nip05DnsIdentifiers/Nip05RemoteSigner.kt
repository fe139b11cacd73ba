/*
 * Finds a NIP-46 signer from a NIP-05 address. lookupUrl builds the domain's nostr.json URL,
 * lookup fetches it off the main thread, and parse picks the name's key and that key's nip46
 * relays. Every failure, from a malformed address to an empty relay list, surfaces as
 * IllegalArgumentException. The result becomes a bunker URI for the NIP-46 login.
 */
package com.bririria.quartz.nip05DnsIdentifiers

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip46RemoteSigner.NostrConnectURI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A NIP-46 remote signer found through a NIP-05 address (`name@domain`): the domain's
 * `/.well-known/nostr.json?name=<name>` names the signer's key under `names` and the relays it
 * listens on under `nip46`.
 */
class Nip05RemoteSigner(
    val identifier: String,
    val remotePubkey: HexKey,
    val relays: List<NormalizedRelayUrl>,
) {
    /** The `bunker://` address (with no secret) the NIP-46 login connects to. */
    fun bunkerUri(): String = NostrConnectURI.buildBunker(remotePubkey, relays, null)

    companion object {
        /** The lookup address of [identifier] (`name@domain`, a bare domain meaning `_@domain`) over [scheme]. */
        fun lookupUrl(
            identifier: String,
            scheme: String = "https",
        ): String {
            val (name, domain) = split(identifier)
            // Building through HttpUrl puts name into the query with URL encoding. A domain that
            // makes no valid URL throws IllegalArgumentException from toHttpUrl.
            return "$scheme://$domain/.well-known/nostr.json".toHttpUrl().newBuilder().addQueryParameter("name", name).build().toString()
        }

        /** The signer [json] (a `nostr.json` document) names for [identifier]; throws if it names none. */
        fun parse(
            identifier: String,
            json: String,
        ): Nip05RemoteSigner {
            val (name, _) = split(identifier)
            val root =
                try {
                    // kotlinx's SerializationException extends IllegalArgumentException, so bad
                    // JSON lands in the catch and gives the same error as a root that is not an
                    // object.
                    Json.parseToJsonElement(json) as? JsonObject
                } catch (e: IllegalArgumentException) {
                    null
                } ?: throw IllegalArgumentException("$identifier: the domain's nostr.json is not a JSON object")
            // The key is lowercased here, and the nip46 map is then looked up by that lowercased
            // key.
            val pubKey =
                (root["names"] as? JsonObject)?.get(name)?.jsonPrimitive?.content?.lowercase()
                    ?: throw IllegalArgumentException("$identifier: the domain does not know this name")
            // Relay entries that do not normalize are dropped. A nip46 entry that is missing or
            // not an array gives an empty list, and so the error below.
            val relays =
                ((root["nip46"] as? JsonObject)?.get(pubKey) as? JsonArray)
                    ?.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it.jsonPrimitive.content) }
                    .orEmpty()
            if (relays.isEmpty()) throw IllegalArgumentException("$identifier: the domain names no NIP-46 signer relay")
            return Nip05RemoteSigner(identifier, pubKey, relays)
        }

        /** Looks [identifier] up on its domain (over [scheme]) through [http]. */
        suspend fun lookup(
            identifier: String,
            http: OkHttpClient = OkHttpClient(),
            scheme: String = "https",
        ): Nip05RemoteSigner {
            val body =
                withContext(Dispatchers.IO) {
                    // The blocking execute runs on Dispatchers.IO, and use closes the response
                    // after the body is read. A non-2xx code throws before any parsing.
                    http.newCall(Request.Builder().url(lookupUrl(identifier, scheme)).build()).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalArgumentException("$identifier: the domain answered ${response.code}")
                        response.body.string()
                    }
                }
            return parse(identifier, body)
        }

        private fun split(identifier: String): Pair<String, String> {
            val text = identifier.trim()
            val name = if ('@' in text) text.substringBefore('@').ifBlank { "_" } else "_"
            val domain = text.substringAfter('@')
            require(domain.isNotBlank() && '/' !in domain) { "Not a NIP-05 address: $identifier" }
            return name.lowercase() to domain.lowercase()
        }
    }
}
