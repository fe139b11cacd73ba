@file:JvmName("CallManagerKt")

package com.bririria.amethyst.commons.nipACWebRtcCalls

/**
 * File-private top-level constant, so other files can keep their own TAG.
 */
private const val TAG = "CallManager"

/** Members of the group the incoming call belongs to. */
internal fun CallState.IncomingCall.peerPubKeys(): Set<String> = groupMembers
