/*
 * Defines the callbacks a client uses to report subscription results and socket traffic. Every
 * method has an empty default body, so an implementer overrides only the events it cares about.
 */
package com.bririria.quartz.nip01Core.relay.client.listeners

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** What happens to one REQ subscription, per relay. */
interface IRequestListener {
    /** [isLive] is false for stored events (before EOSE) and true for the ones that follow it. */
    fun onEvent(
        relay: NormalizedRelayUrl,
        event: Event,
        isLive: Boolean,
    ) {}

    /**
     * Called once per relay when its stored events are exhausted. The events reported after it
     * come with isLive true.
     */
    fun onEose(relay: NormalizedRelayUrl) {}

    /** The relay ended the subscription; [message] is its reason, e.g. `"auth-required: ..."`. */
    fun onClosed(
        relay: NormalizedRelayUrl,
        message: String,
    ) {}

    /** The relay's socket failed or dropped while the subscription waited on it. */
    fun onCannotConnect(
        relay: NormalizedRelayUrl,
        message: String,
    ) {}
}

/** The sockets of a client and every frame they bring in. */
interface IRelayClientListener {
    /**
     * Called when a relay's socket has opened, before the REQs and events waiting for it are sent
     * again.
     */
    fun onConnected(relay: NormalizedRelayUrl) {}

    /** The socket closed or could not be opened; [error] says why, null for a clean close. */
    fun onDisconnected(
        relay: NormalizedRelayUrl,
        error: String?,
    ) {}

    /**
     * Receives every parsed frame that the client passes on, after its own handling of AUTH and
     * held refusals.
     */
    fun onIncomingMessage(
        relay: NormalizedRelayUrl,
        msg: Message,
    ) {}
}
