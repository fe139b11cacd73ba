/*
 * The transport that ContextVM code needs: a filtered event subscription and a way to send events.
 */
package com.bririria.quartz.contextvm.transport

import com.bririria.quartz.nip01Core.core.Event

/** An open subscription of a [CvmRelayPool]; closing it stops delivery. */
interface CvmSubscription {
    /**
     * After close, the subscription's onEvent receives no more events.
     */
    fun close()
}

/** The relays a ContextVM client or server talks through. */
interface CvmRelayPool {
    /** Delivers events of [kinds] addressed (by `p` tag) to [pubKey] until the subscription closes. */
    fun subscribe(
        pubKey: String,
        kinds: IntArray,
        onEvent: (Event) -> Unit,
    ): CvmSubscription

    /**
     * Suspends while the event is sent to the pool's relays.
     */
    suspend fun publish(event: Event)
}
