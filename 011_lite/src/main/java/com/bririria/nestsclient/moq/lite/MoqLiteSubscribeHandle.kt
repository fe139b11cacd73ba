package com.bririria.nestsclient.moq.lite

import kotlinx.coroutines.flow.Flow

/**
 * Active subscription.
 *
 * [frames] yields one [MoqLiteFrame] per data object across every
 * group.
 */
class MoqLiteSubscribeHandle internal constructor(
    val id: UInt62,
    val ok: MoqLiteSubscribeOk,
    val frames: Flow<MoqLiteFrame>,
    private val unsubscribeAction: suspend () -> Unit,
) {
    /** Runs the unsubscribe action supplied for this subscription. */
    suspend fun unsubscribe() = unsubscribeAction()
}
