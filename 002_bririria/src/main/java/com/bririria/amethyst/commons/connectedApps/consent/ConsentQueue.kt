package com.bririria.amethyst.commons.connectedApps.consent

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * A queue that parks a suspending caller until a consent answer arrives.
 *
 * The UI drains [pending]; [Request.answer] resolves the parked caller's deferred, and the
 * caller decides what the answer means. [ask] suspends on the deferred rather than polling.
 *
 * Each parked request is identified by a [String] token ([Request.token]); [answer] and
 * [dismiss] take it. The oldest pending request sits at the front of [pending]. A request that
 * belongs to a particular app carries it via [ask]'s `app`; [Request.app] echoes it, and
 * [dismissApp] settles every parked request for that app.
 *
 * The [unanswered] value settles a request with no real decision ([dismissApp] /
 * [Request.dismiss] / [dismiss]).
 *
 * @param I the request details a caller parks with — what [info] yields.
 * @param A the per-request answer handed back.
 * @param unanswered the value settled when no real choice is made.
 */
class ConsentQueue<I, A>(
    private val unanswered: A,
) {
    class Request<I, A>(
        val token: String,
        val app: String?,
        val info: I,
        val order: Long,
        private val unanswered: A,
    ) {
        /**
         * The deferred can complete only once, so the first answer or dismissal wins and any later
         * one is ignored.
         */
        internal val result = CompletableDeferred<A>()

        fun answer(value: A) {
            result.complete(value)
        }

        fun dismiss() = answer(unanswered)
    }

    companion object {
        /**
         * The counter lives in the companion, so arrival order is shared by every queue in the
         * process and each request gets a distinct, increasing value.
         */
        @OptIn(ExperimentalAtomicApi::class)
        private val arrivals = AtomicLong(0L)

        @OptIn(ExperimentalAtomicApi::class)
        private fun nextArrival() = arrivals.incrementAndFetch()

        @OptIn(ExperimentalUuidApi::class)
        private fun newToken() = Uuid.random().toString()
    }

    private val mutablePending = MutableStateFlow<List<Request<I, A>>>(emptyList())

    /** Pending requests, oldest first. */
    val pending: StateFlow<List<Request<I, A>>> = mutablePending.asStateFlow()

    /**
     * Park a request and suspend until it is answered or dismissed, either through the
     * [Request] itself or through [answer] / [dismiss] / [dismissApp]. [onQueued] runs once the
     * request is in [pending], before waiting. [onSettled] runs after the request resolves (or
     * the wait fails) and has left the queue, under [NonCancellable].
     * Returns the answer given to this request.
     */
    suspend fun ask(
        info: I,
        app: String? = null,
        onQueued: suspend (Request<I, A>) -> Unit = {},
        onSettled: suspend (Request<I, A>) -> Unit = {},
    ): A {
        val request = Request(newToken(), app, info, nextArrival(), unanswered)
        // Appending keeps the oldest request first. The update retries on contention, so
        // concurrent askers never drop each other's entries.
        mutablePending.update { it + request }
        try {
            onQueued(request)
            // If onQueued throws, the request is still removed and onSettled still runs, but its
            // deferred stays incomplete.
            return request.result.await()
        } finally {
            // Request keeps default equality, so this removes exactly this instance even when
            // another request carries the same info.
            mutablePending.update { it - request }
            // NonCancellable so onSettled still runs when the caller's scope is cancelled.
            withContext(NonCancellable) { onSettled(request) }
        }
    }

    /** The parked request's [info], or null if the token is no longer pending. */
    fun info(token: String): I? = find(token)?.info

    /** Answers the parked request carrying [token]; a no-op if it is already gone. */
    fun answer(
        token: String,
        value: A,
    ) {
        find(token)?.answer(value)
    }

    /** Settles the parked request carrying [token] with the unanswered value. A no-op if gone. */
    fun dismiss(token: String) {
        find(token)?.dismiss()
    }

    /** Settles every parked request bound to [app] with the unanswered value. */
    fun dismissApp(app: String) {
        // This works on a snapshot: requests queued afterwards are untouched, and requests with a
        // null app are never matched.
        pending.value.forEach { if (it.app == app) it.dismiss() }
    }

    /**
     * Once ask's finally has removed a request, lookups by its token return null.
     */
    private fun find(token: String) = pending.value.firstOrNull { it.token == token }
}
