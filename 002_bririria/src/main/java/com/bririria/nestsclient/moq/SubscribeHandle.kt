package com.bririria.nestsclient.moq

import kotlinx.coroutines.flow.Flow

/** Handle for an outbound SUBSCRIBE we initiated. */
public class SubscribeHandle(
    public val subscribeId: Long,
    public val trackAlias: Long,
    public val ok: SubscribeOk,
    public val objects: Flow<MoqObject>,
    private val unsubscribeAction: suspend () -> Unit,
    /**
     * Returns the cumulative number of times the publisher
     * emitted a `SUBSCRIBE_DONE status=BROADCAST_ENDED`
     * for this subscription.
     */
    private val broadcastEndedCountProbe: () -> Long = { 0L },
) {
    // Runs the teardown passed in at construction. The handle keeps no state of its own, so each
    // repeat call runs that action again.
    public suspend fun unsubscribe(): Unit = unsubscribeAction()

    /** Cumulative `BROADCAST_ENDED` count for this subscription. */
    public val broadcastEndedCount: Long get() = broadcastEndedCountProbe()
}
