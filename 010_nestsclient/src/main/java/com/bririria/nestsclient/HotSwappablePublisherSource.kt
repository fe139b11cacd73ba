package com.bririria.nestsclient

import com.bririria.nestsclient.moq.lite.MoqLitePublisherHandle
import com.bririria.nestsclient.moq.lite.UInt62

/**
 * A speaker that hands out bare track publishers, so a running capture and encoder can move onto
 * them without restarting ([ReissuingBroadcastHandle]).
 */
interface HotSwappablePublisherSource : NestsSpeaker {
    /** Opens a publisher for [track] whose first group is [startSequence]. */
    suspend fun openPublisherForHotSwap(
        track: String,
        startSequence: UInt62 = 0L,
    ): MoqLitePublisherHandle

    /** The broadcast over this speaker runs, muted or not. */
    fun reportBroadcasting(muted: Boolean)

    /** The broadcast over this speaker stopped on a failure. */
    fun reportBroadcastTerminalFailure()
}
