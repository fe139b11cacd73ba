package com.bririria.amethyst.commons.napplet

import com.bririria.quartz.utils.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Owns the `nostr.watchIdentity` subscriptions for the napplets of ONE session. A napplet
 * subscribes with a boundPubKey and the host pushes the resolved pubkey on every update;
 * this collects the [pubKey] flow for each watch and forwards changes through [push].
 *
 * Keeps a [ConcurrentMap] of per-watch jobs on the session scope, cancelled by [stop] / [stopAll].
 */
class NappletIdentityWatch(
    private val scope: CoroutineScope,
    private val pubKey: (boundPubKey: String) -> Flow<String?>,
) {
    private val jobs = ConcurrentMap<String, Job>()

    /** Starts (or replaces) the pubkey subscription for [watchId] bound to [boundPubKey]; [push] receives each resolved value. */
    fun start(
        watchId: String,
        boundPubKey: String,
        push: (String?) -> Unit,
    ) {
        // Cancel the old job first so a restart never leaves two collectors pushing for one
        // watchId.
        jobs.remove(watchId)?.cancel()
        // The completion handler removes only this exact job, so a cancelled predecessor finishing
        // late cannot evict its replacement.
        jobs.getOrPut(watchId) {
            scope
                .launch {
                    // runCatching encloses the whole collection, not just the emit lambda.
                    runCatching {
                        // A failing pubKey flow ends this watch quietly instead of failing the
                        // session scope.
                        pubKey(boundPubKey).collect { value -> push(value) }
                    }
                }.also { job -> job.invokeOnCompletion { jobs.remove(watchId, job) } }
        }
    }

    /** Cancels and forgets the subscription for [watchId]. */
    fun stop(watchId: String) {
        jobs.remove(watchId)?.cancel()
    }

    /** Tears down every identity watch — call when the host composable leaves composition. */
    fun stopAll() {
        // Iterates a snapshot so cancellation and completion-driven removals don't race the loop.
        jobs.snapshot().values.forEach { it.cancel() }
        jobs.clear()
    }
}
