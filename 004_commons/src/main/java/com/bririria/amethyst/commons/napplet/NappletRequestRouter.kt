/*
 * Turns one bridge payload into an Outcome the session acts on. routeInc and routeIntent return
 * null for messages outside their prefix and leave them to route. route reads the type, closes
 * subscriptions without decoding, decodes the request, and lets the broker admit fs and subscribe
 * requests before handing fs to the file session or opening a subscription; every other request
 * goes through the broker's handle. A malformed message becomes a failure Reply.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.fs.NappletFsSession
import com.bririria.amethyst.commons.napplet.protocol.NappletIncRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletIntentRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.amethyst.commons.napplet.protocol.NappletRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletResponse
import com.bririria.quartz.nip01Core.relay.filters.Filter

/** Turns one bridge message into what the session does with it. */
object NappletRequestRouter {
    /**
     * Each case tells the session one thing to do; only Reply answers the request directly.
     */
    sealed interface Outcome {
        /** Answer the message (the session stamps its id). */
        data class Reply(
            val payload: String,
        ) : Outcome

        /** Messages that answer no single request. */
        data class Push(
            val payloads: List<String>,
        ) : Outcome

        data class OpenSubscription(
            val subId: String,
            val filters: List<Filter>,
            val relays: List<String> = emptyList(),
            val outbox: Boolean = false,
            val mayDecrypt: Boolean = false,
        ) : Outcome

        data class CloseSubscription(
            val subId: String,
        ) : Outcome

        data class Inc(
            val request: NappletIncRequest,
        ) : Outcome

        data class Intent(
            val request: NappletIntentRequest,
        ) : Outcome
    }

    /**
     * Failures are encoded as intent failures, carrying the message type and a reason.
     */
    private fun failure(
        type: String,
        reason: String,
    ) = Outcome.Reply(NappletProtocolJson.encodeIntentFailure(type, reason))

    /** An `inc.*` message, or null for any other; the INC bus itself decides who hears it. */
    fun routeInc(
        declared: Set<NappletCapability>,
        payload: String,
    ): Outcome? {
        // A payload with no readable type is not claimed here.
        val type = NappletProtocolJson.readType(payload) ?: return null
        // Any other prefix is left to the other routes.
        if (!type.startsWith("inc.")) return null
        // An inc message that fails to decode is still claimed and answered with an "invalid
        // message" failure.
        val request = NappletProtocolJson.decodeInc(payload) ?: return failure(type, "invalid message")
        return Outcome.Inc(request)
    }

    /** An `intent.*` message, or null for any other. */
    fun routeIntent(
        declared: Set<NappletCapability>,
        payload: String,
    ): Outcome? {
        // Same shape as routeInc, for the intent prefix.
        val type = NappletProtocolJson.readType(payload) ?: return null
        if (!type.startsWith("intent.")) return null
        val request = NappletProtocolJson.decodeIntent(payload) ?: return failure(type, "invalid message")
        return Outcome.Intent(request)
    }

    /** Any other message: through the broker's gates, then the broker, the file session or a subscription. */
    suspend fun route(
        broker: NappletBroker,
        identity: NappletIdentity,
        declared: Set<NappletCapability>,
        payload: String,
        fsSession: NappletFsSession?,
    ): Outcome {
        // Without a type, the reply is a failure typed "error".
        val type = NappletProtocolJson.readType(payload) ?: return failure("error", "not a message")
        // relay.close is handled before decoding and needs only the subId.
        if (type == "relay.close") {
            // A missing or unreadable subId gives a "no subId" failure.
            return Outcome.CloseSubscription(subIdOf(payload) ?: return failure(type, "no subId"))
        }
        // An undecodable request is answered Unsupported under its own type.
        val request = NappletProtocolJson.decodeRequest(payload) ?: return Outcome.Reply(NappletProtocolJson.encodeResponse(type, NappletResponse.Unsupported(type)))
        // Fs goes through admit and then the file session; with no file session an admitted fs
        // request is answered Denied for FS.
        val response =
            when (request) {
                is NappletRequest.Fs ->
                    broker.admit(identity, declared, request)
                        ?: fsSession?.execute(request)
                        ?: NappletResponse.Denied(NappletCapability.FS, "The napplet did not declare fs")
                is NappletRequest.Subscribe -> {
                    // Subscribe goes through admit only, not handle, so the broker's act never
                    // runs for it.
                    val denied = broker.admit(identity, declared, request)
                    // On admission the subscription opens with its filters only; relays, outbox
                    // and mayDecrypt keep their defaults.
                    if (denied == null) return Outcome.OpenSubscription(subIdOf(payload) ?: return failure(type, "no subId"), request.filters)
                    denied
                }
                else -> broker.handle(identity, declared, request)
            }
        // The response is encoded under the incoming message type.
        return Outcome.Reply(NappletProtocolJson.encodeResponse(type, response))
    }

    /**
     * Null when the payload is not a JSON object, has no subId, or has a non-primitive subId; a
     * numeric subId comes back as its text, e.g. 5 gives "5".
     */
    private fun subIdOf(payload: String): String? =
        runCatching {
            (kotlinx.serialization.json.Json.parseToJsonElement(payload) as kotlinx.serialization.json.JsonObject)["subId"]
                ?.let { (it as kotlinx.serialization.json.JsonPrimitive).content }
        }.getOrNull()
}
