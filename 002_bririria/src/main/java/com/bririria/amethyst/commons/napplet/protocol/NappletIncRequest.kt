/*
 * Inbound requests form a sealed set, so a `when` over NappletIncRequest can be exhaustive without
 * an else branch.
 */
package com.bririria.amethyst.commons.napplet.protocol

/** A typed inbound napplet request. */
sealed interface NappletIncRequest {
    data class Subscribe(val id: String, val topic: String) : NappletIncRequest
    /**
     * Unsubscribe is keyed by topic alone, with no id.
     */
    data class Unsubscribe(val topic: String) : NappletIncRequest
    data class Emit(val topic: String, val payload: String?) : NappletIncRequest
    data class ChannelOpen(val id: String, val target: String) : NappletIncRequest
    data class ChannelEmit(val channelId: String, val payload: String?) : NappletIncRequest
    /**
     * Names no channel, only a payload, which may be null.
     */
    data class ChannelBroadcast(val payload: String?) : NappletIncRequest
    data class ChannelList(val id: String) : NappletIncRequest
    data class ChannelClose(val channelId: String) : NappletIncRequest
}
