/*
 * Models decoded INC request messages as cases of one sealed interface, so a `when` over a request
 * can cover every case without an else branch.
 */
package com.bririria.amethyst.commons.napplet.protocol

/** A decoded INC request message. */
sealed interface NappletIncRequest {
    data class Subscribe(
        val id: String,
        val topic: String,
    ) : NappletIncRequest

    data class Unsubscribe(
        val topic: String,
    ) : NappletIncRequest

    /**
     * The payload is nullable, so an Emit may carry no payload; ChannelEmit and ChannelBroadcast
     * allow the same.
     */
    data class Emit(
        val topic: String,
        val payload: String?,
    ) : NappletIncRequest

    data class ChannelOpen(
        val id: String,
        val target: String,
    ) : NappletIncRequest

    data class ChannelEmit(
        val channelId: String,
        val payload: String?,
    ) : NappletIncRequest

    /**
     * Unlike ChannelEmit, it names no channel id.
     */
    data class ChannelBroadcast(
        val payload: String?,
    ) : NappletIncRequest

    data class ChannelList(
        val id: String,
    ) : NappletIncRequest

    data class ChannelClose(
        val channelId: String,
    ) : NappletIncRequest
}
