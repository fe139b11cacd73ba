/*
 * Requests a Lightning invoice from a CLINK offer's receiver over one relay and decodes the reply.
 * The requestInvoice function makes a throwaway key pair and encrypts the request JSON with the
 * conversation key shared with the offer's key. It opens a subscription for the encrypted answer,
 * then publishes the request and waits. The JSON builders and parseAnswer serve both sides of the
 * exchange. A receiver answers with invoiceJson or errorJson, and parseAnswer turns either one
 * back into an Answer.
 */
package com.bririria.quartz.experimental.clink

import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Asking a CLINK offer's receiver for an invoice: an ephemeral kind-21001 event to the offer's key
 * (`p`), NIP-44 encrypted `{offer, amount}` (sats); the receiver answers with a kind-21001 event
 * (`e` the request) holding `{bolt11}` or `{error, code}` (code 5 with the `range {min, max}` the
 * offer takes).
 */
object ClinkOffers {
    const val KIND = 21001
    /**
     * The error code whose answer carries a range with the amounts the offer accepts.
     */
    const val CODE_OUT_OF_RANGE = 5

    /**
     * The only two answer shapes parseAnswer produces.
     */
    sealed interface Answer {
        data class Invoice(
            val bolt11: String,
        ) : Answer

        data class Error(
            val message: String,
            val code: Int?,
            val range: SatRange?,
        ) : Answer
    }

    /**
     * The same key comes out on both ends, from either side's private key and the other side's
     * public key. The request and its answer are therefore both encrypted and decrypted with it.
     */
    fun conversationKey(
        privKey: ByteArray,
        pubKey: HexKey,
    ): ByteArray = Nip44v2.conversationKey(privKey, pubKey.hexToByteArray())

    fun requestJson(
        offerId: String,
        amountSats: Long,
    ): String =
        buildJsonObject {
            put("offer", offerId)
            put("amount", amountSats)
        }.toString()

    fun invoiceJson(bolt11: String): String = buildJsonObject { put("bolt11", bolt11) }.toString()

    fun errorJson(
        message: String,
        code: Int,
        range: SatRange? = null,
    ): String =
        buildJsonObject {
            put("error", message)
            put("code", code)
            // The range object is written only when one is given, so most errors carry just a
            // message and a code.
            range?.let { put("range", buildJsonObject { put("min", it.min); put("max", it.max) }) }
        }.toString()

    /** Reads an answer's JSON; null when it is neither an invoice nor an error. */
    fun parseAnswer(json: String): Answer? {
        // Text that is not a JSON object gives null instead of throwing.
        val obj = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        (obj["bolt11"] as? JsonPrimitive)?.content?.let { return Answer.Invoice(it) }
        val error = (obj["error"] as? JsonPrimitive)?.content ?: return null
        // A range with a missing or non-numeric min or max becomes null instead of voiding the
        // whole error.
        val range = (obj["range"] as? JsonObject)?.let { r -> runCatching { SatRange((r["min"] as JsonPrimitive).long, (r["max"] as JsonPrimitive).long) }.getOrNull() }
        // A code that is absent or not an integer gives a null code.
        return Answer.Error(error, (obj["code"] as? JsonPrimitive)?.content?.toIntOrNull(), range)
    }

    /** Asks [offer]'s receiver for an invoice of [amountSats] through [client]; null when no answer came within [timeoutMs]. */
    suspend fun requestInvoice(
        client: INostrClient,
        offer: NOffer,
        amountSats: Long,
        timeoutMs: Long = 30_000L,
    ): Answer? {
        // A relay that cannot be normalized yields an error answer, not null, so callers can tell
        // it apart from a timeout.
        val relay = RelayUrlNormalizer.normalizeOrNull(offer.relay) ?: return Answer.Error("The offer's relay ${offer.relay} is not a relay address", null, null)
        // A fresh key pair per request signs the request, and its private key is needed to decrypt
        // the answer.
        val keys = KeyPair()
        val key = conversationKey(keys.privKey!!, offer.pubKey)
        val template = eventTemplate<Event>(KIND, Nip44v2.encrypt(requestJson(offer.offerId, amountSats), key)) { add(PTag.assemble(offer.pubKey, null)) }
        // Signed locally with the throwaway keys, not with the user's signer.
        val event = NostrSignerInternal(keys).signSync<Event>(template.createdAt, template.kind, template.tags, template.content)
        val answer = CompletableDeferred<Answer>()
        val subId = client.newSubId()
        // Matches only answers by the offer's key that reference this request's id. Answers
        // stamped up to 60 seconds before now still pass.
        val filter = Filter(kinds = listOf(KIND), authors = listOf(offer.pubKey), tags = mapOf("e" to listOf(event.id)), since = TimeUtils.now() - 60)
        val listener =
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    // Events that fail to decrypt are ignored, and so are events whose JSON is
                    // neither shape.
                    val json = runCatching { Nip44v2.decrypt(event.content, key) }.getOrNull() ?: return
                    // The first answer wins. Completing an already completed deferred has no
                    // effect, so later answers are dropped.
                    parseAnswer(json)?.let { answer.complete(it) }
                }
            }
        // The subscription opens before the request is published, so an answer sent right away is
        // not missed.
        client.openReqSubscription(subId, mapOf(relay to listOf(filter)), listener)
        try {
            client.publish(event, setOf(relay))
            return withTimeoutOrNull(timeoutMs) { answer.await() }
        } finally {
            // The subscription closes on an answer, a timeout or an exception.
            client.close(subId)
        }
    }
}
