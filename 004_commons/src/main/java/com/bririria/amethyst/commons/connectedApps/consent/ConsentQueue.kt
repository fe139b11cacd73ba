package com.bririria.amethyst.commons.connectedApps.consent

import kotlin.concurrent.atomics.AtomicLong
import kotlin.concurrent.atomics.incrementAndFetch
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A queue of consent requests: a suspending [ask] queues a request, publishes it through two
 * lifecycle hooks, and suspends until it is [answer]ed, dismissed, or dismissed with its app
 * through [dismissApp]. Each request carries an arrival order; a dismissed request settles with
 * the [unanswered] value.
 */
class ConsentQueue<I, A>(
    private val unanswered: A,
) {
    /** A queued request: who asked, what they asked about, and where chronologically it belongs. */
    class Request<I, A> internal constructor(
        val token: String,
        val app: String?,
        val info: I,
        val order: Long,
        private val unanswered: A,
    ) {
        internal val result = CompletableDeferred<A>()

        fun answer(value: A) {
            // Only the first answer or dismissal counts; complete returns false and changes
            // nothing once the result is set.
            result.complete(value)
        }

        fun dismiss() = answer(unanswered)
    }

    private val mutablePending = MutableStateFlow<List<Request<I, A>>>(emptyList())
    val pending: StateFlow<List<Request<I, A>>> = mutablePending.asStateFlow()

    /**
     * Queues a request and suspends until it is answered or dismissed. [onQueued] runs once
     * the request is visible in [pending], [onSettled] once it has left. If the awaiting job is
     * cancelled, the request is still removed from [pending] and [onSettled] still runs.
     */
    suspend fun ask(
        info: I,
        app: String? = null,
        onQueued: suspend (Request<I, A>) -> Unit = {},
        onSettled: suspend (Request<I, A>) -> Unit = {},
    ): A {
        val request = Request(newToken(), app, info, nextArrival(), unanswered)
        // Added before onQueued runs, so the hook already sees the request in pending.
        mutablePending.update { it + request }
        try {
            onQueued(request)
            return request.result.await()
        } finally {
            // Runs on answer, dismissal and cancellation alike, so pending never keeps a settled
            // request.
            mutablePending.update { it - request }
            // NonCancellable lets onSettled suspend and finish even when the awaiting job was
            // cancelled; without it, a cancelled ask would skip the hook.
            withContext(NonCancellable) { onSettled(request) }
        }
    }

    /** The info of the pending request behind [token], or null. */
    fun info(token: String): I? = find(token)?.info

    fun answer(
        token: String,
        value: A,
    ) {
        find(token)?.answer(value)
    }

    /** Answers the request behind [token] with the unanswered value. */
    fun dismiss(token: String) {
        find(token)?.dismiss()
    }

    /** Dismisses every pending request from [app]. */
    fun dismissApp(app: String) {
        // Works on a filtered copy, so ask removing settled requests cannot disturb the loop.
        pending.value.filter { it.app == app }.forEach { it.dismiss() }
    }

    /**
     * Only requests still in pending are found, so answering or dismissing an unknown or settled
     * token does nothing.
     */
    private fun find(token: String): Request<I, A>? = pending.value.firstOrNull { it.token == token }

    companion object {
        // Counts requests in the order they arrive.
        private val arrivals = AtomicLong(0)

        /**
         * The counter lives in the companion, so it is shared by every queue; the first request
         * gets order 1.
         */
        private fun nextArrival(): Long = arrivals.incrementAndFetch()

        // A random Uuid, so tokens can't be guessed from one another.
        private fun newToken(): String = Uuid.random().toString()
    }
}
