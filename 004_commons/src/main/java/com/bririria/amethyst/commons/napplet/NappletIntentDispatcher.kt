package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.protocol.NappletIntentRequest
import com.bririria.amethyst.commons.napplet.protocol.NappletProtocolJson
import com.bririria.quartz.utils.TimeUtils

/**
 * Provider-side intent dispatcher, shared by every platform. It answers intent requests and delivers an invocation to the
 * handler that was launched for it.
 *
 * Launching a handler is supplied as [launch]: it opens the chosen handler and returns that handler's key [K], or null when
 * the invocation is rejected.
 *
 * Under one lock: when the launched handler has not yet announced ready ([NappletIntentRequest.Ready]), the delivery is held
 * against the handler's [K] and flushed to its callback once it does, provided it has not gone stale in the meantime.
 */
class NappletIntentDispatcher<K>(
    private val catalog: () -> NappletIntentCatalog,
    private val launch: suspend (NappletIntentHandler) -> K?,
    private val retainSeconds: Long = RETAIN_SECONDS,
    private val now: () -> Long = { TimeUtils.now() },
) {
    // A delivery held for a launched handler until it announces ready; the instant lets us drop it once stale.
    private class Pending(val envelope: String, val at: Long)

    private val lock = Any()

    /** Deliveries held per launched handler until it announces ready, then flushed to its callback. */
    private val pending = HashMap<K, MutableList<Pending>>()

    /** Each ready handler's delivery callback, keyed by the handler's [K]. */
    private val ready = HashMap<K, (String) -> Unit>()

    /**
     * Answer [request] coming from [key]. Returns a result envelope to reply with, or null when the request
     * asks nothing back (Ready is a fire-and-forget signal).
     */
    suspend fun handle(
        key: K,
        source: NappletIdentity,
        deliver: (String) -> Unit,
        request: NappletIntentRequest,
    ): String? =
        when (request) {
            // A handler has announced ready: register its callback and flush the still-fresh deliveries held for it.
            is NappletIntentRequest.Ready -> {
                val flush =
                    synchronized(lock) {
                        // Registering the callback and draining the held list under one lock means
                        // an Invoke racing this Ready either sees the callback or has already
                        // queued its envelope here, so neither path drops it.
                        ready[key] = deliver
                        val held = pending.remove(key).orEmpty()
                        // Staleness is only checked at flush, so stale entries stay in memory
                        // until the handler announces ready or is removed. For example, a delivery
                        // held at 1000 still goes out at 1120 (120 <= 120) but is dropped at 1121.
                        held.filter { fresh(it) }
                    }
                // Deliveries run outside the lock, so a callback that calls back into this
                // dispatcher cannot deadlock, and a slow callback does not block other handlers.
                flush.forEach { deliver(it.envelope) }
                null
            }

            is NappletIntentRequest.Available ->
                NappletProtocolJson.encodeIntentAvailableResult(
                    catalog().availability(request.archetype),
                )

            is NappletIntentRequest.Handlers ->
                NappletProtocolJson.encodeIntentHandlersResult(
                    catalog().allAvailability(),
                )

            is NappletIntentRequest.Invoke -> invoke(source, request)
        }

    private suspend fun invoke(
        source: NappletIdentity,
        request: NappletIntentRequest.Invoke,
    ): String {
        // The convention must have the napplet form and agree with archetype and action. For
        // example, archetype "share" with action "send" requires exactly "napplet:share/send".
        if (!NappletIntentCatalog.isConvention(request.convention) ||
            request.convention != "napplet:${request.archetype}/${request.action}"
        ) {
            return NappletProtocolJson.encodeIntentInvokeResult(
                request,
                reason = "invalid convention",
            )
        }

        val candidates = catalog().candidatesFor(request.convention)
        if (candidates.isEmpty()) {
            return NappletProtocolJson.encodeIntentInvokeResult(
                request,
                reason = "no handler",
            )
        }

        // No handler or `default` takes the first candidate. `choose` only succeeds when exactly one candidate exists;
        // any other value must match a candidate's id.
        val chosen =
            when (val named = request.handler) {
                null, DEFAULT -> {
                    candidates.first()
                }

                // With zero or several candidates nothing picks one here, so this answers "user
                // cancelled".
                CHOOSE -> {
                    candidates.singleOrNull()
                        ?: return NappletProtocolJson.encodeIntentInvokeResult(
                            request,
                            reason = "user cancelled",
                        )
                }

                else -> {
                    candidates.firstOrNull { it.id == named }
                        ?: return NappletProtocolJson.encodeIntentInvokeResult(
                            request,
                            reason = "no handler",
                        )
                }
            }

        // Launch the chosen handler; a null key means the invocation was rejected.
        val handlerKey =
            launch(chosen)
                ?: return NappletProtocolJson.encodeIntentInvokeResult(
                    request,
                    reason = "invoke rejected",
                )

        val envelope =
            NappletProtocolJson.encodeIntentDeliver(
                NappletIntentCatalog.catalogId(source),
                request.archetype,
                request.action,
                request.convention,
                request.payload,
            )
        // The ready lookup and the enqueue share one lock for the same reason as Ready. The
        // callback itself is invoked after the lock is released.
        val live =
            synchronized(lock) {
                val live = ready[handlerKey]
                if (live == null) {
                    pending.getOrPut(handlerKey) { mutableListOf() }.add(Pending(envelope, now()))
                }
                live
            }
        live?.invoke(envelope)

        // Success is reported even when the envelope is only held, not yet delivered.
        return NappletProtocolJson.encodeIntentInvokeResult(request, handlerId = chosen.id)
    }

    /** Drop everything held for [key]. */
    fun remove(key: K) {
        synchronized(lock) {
            ready.remove(key)
            pending.remove(key)
        }
    }

    /** Drop every held entry whose key [matches], for closing a whole session at once. */
    fun removeAll(matches: (K) -> Boolean) {
        synchronized(lock) {
            // Removing through the keys view removes the whole entry from each map.
            ready.keys.removeAll(matches)
            pending.keys.removeAll(matches)
        }
    }

    /** True while a held delivery has not yet lived past [retainSeconds]. */
    private fun fresh(delivery: Pending): Boolean = now() - delivery.at <= retainSeconds

    companion object {
        // How long a held delivery stays deliverable, in seconds.
        const val RETAIN_SECONDS = 120L

        private const val DEFAULT = "default"
        private const val CHOOSE = "choose"
    }
}
