package com.bririria.nestsclient.moq.lite

import kotlinx.coroutines.flow.Flow

/** Handle for an active subscription on moq-lite. */
public class MoqLiteSubscribeHandle(
    public val id: Long,
    public val ok: MoqLiteSubscribeOk,
    public val frames: Flow<MoqLiteFrame>,
    private val unsubscribeAction: suspend () -> Unit,
    private val broadcastEndedCountProbe: () -> Long = { 0L },
) {
    /** Tear down the subscription. */
    public suspend fun unsubscribe(): Unit = unsubscribeAction()

    /**
     * Returns the cumulative number of times the publisher
     * emitted `SubscribeDrop(BROADCAST_ENDED)` for
     * this subscription.
     */
    public val broadcastEndedCount: Long get() = broadcastEndedCountProbe()
}
