/*
 * Keeps one BasicRelayClient per relay URL, created on first use by relay(), and a table of open
 * subscriptions by id. One shared owner object receives every relay's callbacks and routes them.
 * Connection changes update the connected and auth flows and reach the client-wide listeners.
 * EVENT, EOSE and CLOSED go to the matching subscription's listener before every message is
 * broadcast. signAuth wraps the auth signer into a callback that each relay holds, so replacing
 * authSigner pushes a new callback to every existing relay.
 */
package com.bririria.quartz.nip01Core.relay.client

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.auth.RelayAuthSnapshot
import com.bririria.quartz.nip01Core.relay.client.listeners.IRelayClientListener
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.client.single.basic.BasicRelayClient
import com.bririria.quartz.nip01Core.relay.client.stats.RelayStats
import com.bririria.quartz.nip01Core.relay.commands.toClient.ClosedMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EoseMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EventMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * The [INostrClient] over okhttp WebSockets, one socket per relay. With an [authSigner] (given or set later), NIP-42
 * challenges are answered with a signed kind-22242 event and the subscriptions and events a relay
 * refused for want of it are sent again once it accepts. [close] cancels the client's own scope,
 * never one given to it.
 */
class NostrClient(
    private val http: OkHttpClient = OkHttpClient(),
    authSigner: NostrSigner? = null,
    scope: CoroutineScope? = null,
) : INostrClient {
    /** Where reconnects and AUTH signing run; the client's own unless one is given. */
    private val ownsScope = scope == null
    /**
     * SupervisorJob keeps one relay's failed coroutine from cancelling the others on the client's
     * own scope.
     */
    private val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One open subscription. Its filters' keys decide which relays were sent the REQ, and which
     * relays' drops it hears about.
     */
    private class Sub(
        val filters: Map<NormalizedRelayUrl, List<Filter>>,
        val listener: IRequestListener?,
    ) {
        /** Relays that sent EOSE: what they send from then on is live. */
        val eosed: MutableSet<NormalizedRelayUrl> = ConcurrentHashMap.newKeySet()
    }

    /**
     * Filled only through relay() and emptied only all at once by close().
     */
    private val relays = ConcurrentHashMap<NormalizedRelayUrl, BasicRelayClient>()
    /**
     * Replaced whole when an id is reopened. Messages for an id that is not here, such as one
     * already closed, reach no subscription listener.
     */
    private val subs = ConcurrentHashMap<String, Sub>()
    private val listeners = CopyOnWriteArraySet<IRelayClientListener>()
    private val connected = MutableStateFlow<Set<NormalizedRelayUrl>>(emptySet())
    /**
     * A relay's entry is removed when it disconnects, so the map only holds state from sockets
     * that have not dropped since.
     */
    private val authStates = MutableStateFlow<Map<NormalizedRelayUrl, RelayAuthSnapshot>>(emptyMap())

    /** Connection measurements per relay. */
    val relayStats = RelayStats()

    /** The NIP-42 state of every relay that sent a challenge. */
    val relayAuthState: StateFlow<Map<NormalizedRelayUrl, RelayAuthSnapshot>> = authStates

    private val owner =
        object : BasicRelayClient.Owner {
            override fun onConnected(relay: BasicRelayClient) {
                // update swaps in a new set atomically, so concurrent connects and drops from
                // different relays do not lose each other's change.
                connected.update { it + relay.url }
                listeners.forEach { it.onConnected(relay.url) }
            }

            override fun onDisconnected(
                relay: BasicRelayClient,
                error: String?,
            ) {
                connected.update { it - relay.url }
                authStates.update { it - relay.url }
                // Only subscriptions that included this relay are told. Their EOSE mark is
                // cleared, so events after a reconnect arrive as stored again until the relay
                // sends a fresh EOSE.
                subs.values.forEach { sub ->
                    if (relay.url in sub.filters) {
                        sub.eosed.remove(relay.url)
                        sub.listener?.onCannotConnect(relay.url, error ?: "disconnected")
                    }
                }
                listeners.forEach { it.onDisconnected(relay.url, error) }
            }

            override fun onMessage(
                relay: BasicRelayClient,
                msg: Message,
            ) {
                // The third onEvent argument is true only after this relay sent EOSE for the
                // subscription. For example, stored events before EOSE arrive with false. A
                // message for an unknown id reaches no subscription listener, but still reaches
                // the client-wide listeners below.
                when (msg) {
                    is EventMessage ->
                        subs[msg.subId]?.let { sub -> sub.listener?.onEvent(relay.url, msg.event, relay.url in sub.eosed) }

                    is EoseMessage ->
                        subs[msg.subId]?.let { sub ->
                            sub.eosed.add(relay.url)
                            sub.listener?.onEose(relay.url)
                        }

                    is ClosedMessage -> subs[msg.subId]?.listener?.onClosed(relay.url, msg.message)

                    else -> {}
                }
                // Runs after the subscription routing, for every message type including OK, which
                // publishAndConfirm and publishStream watch for.
                listeners.forEach { it.onIncomingMessage(relay.url, msg) }
            }

            override fun onAuthChanged(
                relay: BasicRelayClient,
                snapshot: RelayAuthSnapshot,
            ) {
                // Replaces this relay's previous snapshot, if any.
                authStates.update { it + (relay.url to snapshot) }
            }
        }

    /**
     * Signs NIP-42 challenges; null leaves them unanswered. Set when an account logs in: relays
     * already connected then answer their pending challenge with it.
     */
    @Volatile
    var authSigner: NostrSigner? = authSigner
        set(value) {
            field = value
            // New relays read authSigner in relay() and existing ones are updated here, so both
            // end up with a callback for the same signer.
            relays.values.forEach { it.changeAuthSigner(signAuth(value)) }
        }

    /**
     * Asked before a challenge is answered, with the ids of the subscriptions that read from the
     * relay; false leaves it unanswered (a relay the user blocked). Null answers every challenge.
     */
    @Volatile
    var authPolicy: (suspend (NormalizedRelayUrl, Set<String>) -> Boolean)? = null

    /**
     * The returned lambda reads authPolicy and the current subscriptions each time a challenge
     * comes in, not when it is built. A policy set later therefore still applies. The subscription
     * ids passed are those whose filters include the challenging relay.
     */
    private fun signAuth(signer: NostrSigner?): (suspend (NormalizedRelayUrl, String) -> Event?)? =
        signer?.let {
            { relay, challenge ->
                if (signer.isWriteable() && authPolicy?.invoke(relay, subs.filterValues { relay in it.filters }.keys) != false) {
                    // Builds the kind-22242 event with relay and challenge tags and empty content,
                    // stamped with the time of signing.
                    signer.sign<Event>(
                        TimeUtils.now(),
                        AUTH_KIND,
                        arrayOf(arrayOf("relay", relay.url), arrayOf("challenge", challenge)),
                        "",
                    )
                } else {
                    // A signer that is not writeable also lands here.
                    null
                }
            }
        }

    /**
     * computeIfAbsent creates the client atomically, so concurrent callers for one URL share a
     * single client. The signer callback is taken from authSigner at that moment.
     */
    private fun relay(url: NormalizedRelayUrl): BasicRelayClient =
        relays.computeIfAbsent(url) { BasicRelayClient(it, http, scope, relayStats[it], signAuth(authSigner), owner) }

    override fun connectedRelaysFlow(): StateFlow<Set<NormalizedRelayUrl>> = connected

    override fun connect(relays: Set<NormalizedRelayUrl>) {
        // Creates the relay's client if it does not exist yet, then asks it to stay open.
        relays.forEach { relay(it).keepOpen() }
    }

    override fun reconnect(force: Boolean) {
        // Only relays already created are touched; those never used are not opened here.
        relays.values.forEach { it.reconnect(force) }
    }

    override fun openReqSubscription(
        subId: String,
        filters: Map<NormalizedRelayUrl, List<Filter>>,
        listener: IRequestListener?,
    ) {
        // The new Sub goes in before any REQ is sent, so answers to the new REQ find the new
        // listener.
        val previous = subs.put(subId, Sub(filters, listener))
        // Relays the old subscription used but the new one drops, or gives an empty list, get a
        // CLOSE. For example, going from {A, B} to {B} closes only on A.
        previous?.filters?.keys?.forEach { if (filters[it].isNullOrEmpty()) relays[it]?.closeReq(subId) }
        // Relays with an empty list get neither a REQ nor a CLOSE. The others get the REQ under
        // the same id, which under NIP-01 replaces a subscription already open there.
        filters.forEach { (url, list) -> if (list.isNotEmpty()) relay(url).sendReq(subId, list) }
    }

    override fun close(subId: String) {
        // The Sub leaves the table first, so its listener hears nothing more. An unknown id does
        // nothing.
        subs.remove(subId)?.filters?.keys?.forEach { relays[it]?.closeReq(subId) }
    }

    override fun publish(
        event: Event,
        relays: Set<NormalizedRelayUrl>,
    ) {
        // Relays not yet in the pool are created on the spot.
        relays.forEach { relay(it).publish(event) }
    }

    override fun addConnectionListener(listener: IRelayClientListener) {
        // The set keeps one copy of a listener added twice.
        listeners.add(listener)
    }

    override fun removeConnectionListener(listener: IRelayClientListener) {
        listeners.remove(listener)
    }

    override fun close() {
        // Subscriptions are forgotten before the sockets close, so any disconnect callbacks that
        // follow notify no subscription listener.
        subs.clear()
        relays.values.forEach { it.disconnect() }
        relays.clear()
        // Set directly rather than left to each relay's disconnect callback.
        connected.value = emptySet()
        if (ownsScope) scope.cancel()
        Log.d("NostrClient", "closed")
    }

    companion object {
        /** NIP-42 client authentication. */
        const val AUTH_KIND = 22242
    }
}
