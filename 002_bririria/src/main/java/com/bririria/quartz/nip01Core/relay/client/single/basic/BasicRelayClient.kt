/*
 * Keeps one relay's WebSocket and the work that must outlive its drops. Callers record REQs and
 * events under [lock], and [connectIfNeeded] dials only while there is work. [onOpen] replays
 * every recorded REQ and queued event, and [onDrop] puts unanswered events back in the outbox and
 * schedules a redial with back-off. Incoming frames go through [onText], which answers AUTH
 * challenges, holds `auth-required:` refusals until authentication settles, and forwards
 * everything else to [Owner]. Each okhttp callback first checks that its socket is still the
 * current one, so a replaced socket's frames and drops change nothing.
 */
package com.bririria.quartz.nip01Core.relay.client.single.basic

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.nip01Core.relay.client.auth.RelayAuthSnapshot
import com.bririria.quartz.nip01Core.relay.client.stats.RelayStat
import com.bririria.quartz.nip01Core.relay.commands.toClient.AuthMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.ClosedMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.MachineReadablePrefix
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toClient.OkMessage
import com.bririria.quartz.nip01Core.relay.commands.toRelay.AuthCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CloseCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.commands.toRelay.EventCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.ReqCmd
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One relay's WebSocket. It keeps the REQs open on the relay and the events not yet written, sends
 * them again whenever a new socket opens, reopens a dropped socket with a growing back-off while it
 * has work, answers NIP-42 challenges through [signAuth], and passes outbound commands through a
 * [RateLimitGate] so a relay's back-off hints are honoured.
 */
internal class BasicRelayClient(
    val url: NormalizedRelayUrl,
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val stat: RelayStat,
    signAuth: (suspend (relay: NormalizedRelayUrl, challenge: String) -> Event?)?,
    private val owner: Owner,
) {
    @Volatile
    private var signAuth = signAuth

    /**
     * Signs the relay's NIP-42 challenges through [signer] from now on; the relay's last
     * challenge is answered again with it.
     */
    fun changeAuthSigner(signer: (suspend (relay: NormalizedRelayUrl, challenge: String) -> Event?)?) {
        signAuth = signer
        // The challenge survives an IDLE phase (see [authenticate] with no signer), so a signer
        // supplied after the relay asked answers at once. A null signer answers nothing.
        val challenge = synchronized(lock) { auth.challenge }
        if (signer != null && challenge != null) scope.launch { authenticate(challenge) }
    }

    /**
     * Receives socket changes, forwarded frames and auth phase changes. Every call to it in this
     * class is made outside [lock].
     */
    interface Owner {
        fun onConnected(relay: BasicRelayClient)

        fun onDisconnected(
            relay: BasicRelayClient,
            error: String?,
        )

        fun onMessage(
            relay: BasicRelayClient,
            msg: Message,
        )

        /**
         * Called for each phase set through [setAuth], including IDLE when a challenge arrives
         * with no signer. It is not called when a drop resets the phase.
         */
        fun onAuthChanged(
            relay: BasicRelayClient,
            snapshot: RelayAuthSnapshot,
        )
    }

    /**
     * Guards every mutable field below. WebSocket sends and [owner] callbacks happen after it is
     * released.
     */
    private val lock = Any()
    /**
     * The socket being dialed or already open, and null between a drop and the next dial.
     * Callbacks from any other socket are ignored.
     */
    private var socket: WebSocket? = null
    /**
     * True only from [onOpen] of [socket] until that socket is dropped. A socket still dialing is
     * non-null while this stays false.
     */
    private var isOpen = false
    /**
     * Taken when dialing starts, so [onOpen] can store the time the socket took to open in [stat].
     */
    private var dialStartedAt = 0L
    /**
     * Counts failed dials since the last open and sets the back-off exponent in [onDrop]. [onOpen]
     * and [reconnect] reset it.
     */
    private var attempts = 0
    /**
     * The delayed redial. While it is active, [connectIfNeeded] does not dial.
     */
    private var reconnectJob: Job? = null

    /** Kept open by [keepOpen] even with nothing to send. */
    private var pinned = false
    /**
     * Set by [disconnect] and never cleared, so neither [connectIfNeeded] nor [onDrop] dials
     * again.
     */
    private var closedForGood = false

    /** The REQs open on this relay, sent again on every new socket. */
    private val reqs = LinkedHashMap<String, List<Filter>>()

    /** Events waiting for a socket. */
    private val outbox = LinkedHashMap<String, Event>()

    /** The events written and not yet answered, so one refused for auth can be sent again. */
    private val outboxSent = HashMap<String, Event>()

    /** Subscriptions and events the relay refused with `auth-required:`, sent again once authenticated. */
    private val heldReqs = LinkedHashMap<String, String>()
    /**
     * Keyed by event id, each entry holds the event and the refusal to report if authentication
     * fails.
     */
    private val heldEvents = LinkedHashMap<String, Pair<Event, String>>()

    /**
     * Changed through [setAuth], except for the reset to IDLE when a socket drops.
     */
    private var auth = RelayAuthSnapshot(RelayAuthSnapshot.Phase.IDLE)
    /**
     * The id of the AUTH event written on this socket, which tells its OK apart from the OKs of
     * published events.
     */
    private var authEventId: String? = null

    /**
     * Commands go from [send] through gate.admit to [write]. The gate is bound to [write] so it
     * can write a held command later, first passing it through refresh, which turns a held ReqCmd
     * into its current filters or null and leaves other commands unchanged.
     */
    private val gate =
        RateLimitGate(
            scope,
            refresh = { held ->
                // a held REQ goes out in its current form, or not at all once closed meanwhile
                if (held is ReqCmd) synchronized(lock) { reqs[held.subId]?.let { ReqCmd(held.subId, it) } } else held
            },
        ).also { it.bind(::write) }

    val isConnected: Boolean get() = synchronized(lock) { isOpen }

    /** Opens the socket now and keeps it open until [disconnect]. */
    fun keepOpen() {
        // Pinned before dialing, so that [hasWorkLocked] allows the dial even with no REQ or
        // event.
        synchronized(lock) { pinned = true }
        connectIfNeeded()
    }

    fun sendReq(
        subId: String,
        filters: List<Filter>,
    ) {
        // Recorded and checked under one lock, so a socket opening meanwhile sends it exactly once:
        // either in its opening batch or here.
        val open =
            synchronized(lock) {
                reqs[subId] = filters
                heldReqs.remove(subId)
                isOpen
            }
        // While no socket is open, the REQ waits in [reqs] and goes out in [onOpen]'s batch.
        if (open) send(ReqCmd(subId, filters)) else connectIfNeeded()
    }

    fun closeReq(subId: String) {
        val wasOpen =
            synchronized(lock) {
                heldReqs.remove(subId)
                // True only when the subscription was recorded. With no socket open, removing it
                // from [reqs] is enough, because no later socket will send it.
                reqs.remove(subId) != null
            }
        if (wasOpen && isConnected) send(CloseCmd(subId))
    }

    fun publish(event: Event) {
        val open =
            synchronized(lock) {
                // On an open socket the event is sent at once and waits in [outboxSent] instead.
                // Either way, a drop before its OK puts it back in [outbox].
                if (!isOpen) outbox[event.id] = event
                isOpen
            }
        if (open) sendEvent(event) else connectIfNeeded()
    }

    /**
     * Reopens a dropped socket now, skipping its back-off; with [force] an open socket is closed
     * and opened again as well.
     */
    fun reconnect(force: Boolean) {
        val old =
            synchronized(lock) {
                reconnectJob?.cancel()
                reconnectJob = null
                attempts = 0
                // With [force], the old socket is forgotten under the lock first and its
                // unanswered events move back to [outbox], so its own close and failure callbacks
                // are ignored later.
                if (force) socket.also { resetSocketLocked() } else null
            }
        old?.close(1000, "reconnecting")
        // Reported as a clean close with a null error, because this client closed it.
        if (old != null) owner.onDisconnected(this, null)
        // Without [force], the effect is to cancel a pending back-off and dial now when no socket
        // exists.
        connectIfNeeded()
    }

    /** Closes the socket and forgets everything; this relay is not dialed again. */
    fun disconnect() {
        val old =
            synchronized(lock) {
                closedForGood = true
                reconnectJob?.cancel()
                reqs.clear()
                outbox.clear()
                heldReqs.clear()
                heldEvents.clear()
                // Uses [dropLocked] instead of [resetSocketLocked] because nothing will be sent
                // again. With [socket] nulled, [onDrop] ignores the old socket's callbacks, so
                // [owner] gets no onDisconnected from this.
                socket.also { dropLocked() }
            }
        old?.close(1000, "bye")
    }

    /**
     * [onDrop] checks this after [resetSocketLocked], so held events count as outbox work there.
     */
    private fun hasWorkLocked() = pinned || reqs.isNotEmpty() || outbox.isNotEmpty()

    private fun connectIfNeeded() {
        synchronized(lock) {
            // Returns without dialing after a final disconnect, while a socket is dialing or open,
            // while a back-off redial is pending, or when there is nothing to do.
            if (closedForGood || socket != null || reconnectJob?.isActive == true || !hasWorkLocked()) return
            dialStartedAt = TimeUtils.nowMillis()
            // Made under the lock (okhttp dials on its own threads), so the socket's first callback,
            // which can come at once from a local relay, always finds it as this relay's socket.
            socket = http.newWebSocket(Request.Builder().url(url.url.replaceFirst("ws", "http")).build(), SocketListener())
        }
    }

    /**
     * Forgets the current socket, putting the events written on it but not answered back in the
     * outbox for the next one; the caller holds [lock].
     */
    private fun resetSocketLocked() {
        outboxSent.values.forEach { outbox[it.id] = it }
        outboxSent.clear()
        heldEvents.values.forEach { outbox[it.first.id] = it.first }
        heldEvents.clear()
        // Held REQs need no requeue because their filters stayed in [reqs], so the next socket
        // sends them again.
        heldReqs.clear()
        dropLocked()
    }

    /** Forgets the current socket; the caller holds [lock]. */
    private fun dropLocked() {
        socket = null
        isOpen = false
        // Each new socket brings its own challenge, so the old one is not kept.
        auth = RelayAuthSnapshot(RelayAuthSnapshot.Phase.IDLE)
        authEventId = null
        gate.onDisconnected()
    }

    private fun send(cmd: Command) {
        // A command the gate does not admit now is written later through the bound [write].
        if (gate.admit(cmd)) write(cmd)
    }

    private fun write(cmd: Command): Boolean {
        // Only an open current socket is written to. The result is false when there is none, or
        // when the command can't be serialised.
        val ws = synchronized(lock) { if (isOpen) socket else null } ?: return false
        val json = KiteWriter.toJsonOrNull(cmd) ?: return false
        // okhttp returns false here when the socket is closing or its outgoing buffer is full.
        return ws.send(json)
    }

    private fun onOpen(ws: WebSocket) {
        val (pendingReqs, pendingEvents) =
            synchronized(lock) {
                // A callback from a replaced or dropped socket changes nothing.
                if (ws !== socket) return
                isOpen = true
                attempts = 0
                stat.pingInMs = TimeUtils.nowMillis() - dialStartedAt
                // Queued events leave [outbox] in the same locked step that opens the socket, so
                // [publish] can't queue one that this batch misses.
                val events = outbox.values.toList()
                outbox.clear()
                reqs.toMap() to events
            }
        // [owner] learns of the socket before the replayed REQs and events go out.
        owner.onConnected(this)
        pendingReqs.forEach { (subId, filters) -> send(ReqCmd(subId, filters)) }
        pendingEvents.forEach { sendEvent(it) }
    }

    private fun onText(
        ws: WebSocket,
        text: String,
    ) {
        // Frames from a socket that is no longer current are dropped before parsing.
        if (synchronized(lock) { ws !== socket }) return
        val msg =
            try {
                Message.fromJson(text)
            } catch (e: Exception) {
                // Only the first 200 characters are logged. The frame is skipped and the socket
                // stays open.
                Log.w("BasicRelayClient", "Unreadable frame from ${url.url}: ${text.take(200)}", e)
                return
            }
        // The gate sees every parsed frame, including the frames handled here and not forwarded.
        gate.onIncoming(msg)
        when (msg) {
            is AuthMessage -> {
                // Signing suspends, so it runs in [scope] off okhttp's thread. The challenge
                // itself is not forwarded to [owner].
                scope.launch { authenticate(msg.challenge) }
                return
            }

            is OkMessage -> {
                // The OK for this socket's AUTH event settles authentication and is not forwarded.
                if (msg.eventId == synchronized(lock) { authEventId }) {
                    authAnswered(msg)
                    return
                }
                // An event refused with `auth-required:` is kept together with the refusal until
                // authentication settles, and its OK is not forwarded. An OK for an id not in
                // [outboxSent] falls through and is forwarded as is.
                if (!msg.success && holdForAuth(msg.message)) {
                    val event = synchronized(lock) { outboxSent.remove(msg.eventId) }
                    if (event != null) {
                        synchronized(lock) { heldEvents[msg.eventId] = event to msg.message }
                        return
                    }
                }
                // Any other answer ends the wait for that event, whether it was accepted or
                // refused.
                synchronized(lock) { outboxSent.remove(msg.eventId) }
            }

            is ClosedMessage -> {
                val held =
                    synchronized(lock) {
                        // The REQ is removed first and put back only when the refusal is held. Any
                        // other CLOSED therefore also keeps it off the next socket.
                        val filters = reqs.remove(msg.subId)
                        if (filters != null && holdForAuthLocked(msg.message)) {
                            reqs[msg.subId] = filters
                            heldReqs[msg.subId] = msg.message
                            true
                        } else {
                            false
                        }
                    }
                if (held) return
            }

            else -> {}
        }
        owner.onMessage(this, msg)
    }

    private fun holdForAuth(message: String) = synchronized(lock) { holdForAuthLocked(message) }

    /** An `auth-required:` refusal waits for authentication while one can still succeed. */
    private fun holdForAuthLocked(message: String) =
        signAuth != null &&
            MachineReadablePrefix.parse(message) == MachineReadablePrefix.AUTH_REQUIRED &&
            auth.phase != RelayAuthSnapshot.Phase.AUTH_FAILED

    private suspend fun authenticate(challenge: String) {
        // Read once, so a signer swapped while signing doesn't change this answer.
        val signer = signAuth
        if (signer == null) {
            // Without a signer the challenge is only recorded, for [changeAuthSigner] to answer
            // later.
            setAuth(RelayAuthSnapshot(RelayAuthSnapshot.Phase.IDLE, challenge))
            return
        }
        setAuth(RelayAuthSnapshot(RelayAuthSnapshot.Phase.AUTHENTICATING, challenge))
        val event =
            try {
                signer(url, challenge)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("BasicRelayClient", "Could not sign the AUTH for ${url.url}", e)
                null
            }
        // A signer that returns null or throws fails authentication, and every held refusal is
        // then released.
        if (event == null) {
            setAuth(RelayAuthSnapshot(RelayAuthSnapshot.Phase.AUTH_FAILED, challenge))
            releaseHeld()
            return
        }
        // Recorded before writing, so the relay's OK can't arrive before its id is known.
        synchronized(lock) { authEventId = event.id }
        // Written directly, so the gate's admit is not consulted for the AUTH frame.
        write(AuthCmd(event))
    }

    private fun authAnswered(ok: OkMessage) {
        val challenge = synchronized(lock) { auth.challenge }
        if (ok.success) {
            setAuth(RelayAuthSnapshot(RelayAuthSnapshot.Phase.AUTHENTICATED, challenge))
            val (subs, events) =
                synchronized(lock) {
                    val subs = heldReqs.keys.mapNotNull { id -> reqs[id]?.let { id to it } }
                    val events = heldEvents.values.map { it.first }
                    heldReqs.clear()
                    heldEvents.clear()
                    subs to events
                }
            // Held REQs are sent with their current filters from [reqs]. Held events go back
            // through [sendEvent], so they wait in [outboxSent] for their OK again.
            subs.forEach { (subId, filters) -> send(ReqCmd(subId, filters)) }
            events.forEach { sendEvent(it) }
        } else {
            setAuth(RelayAuthSnapshot(RelayAuthSnapshot.Phase.AUTH_FAILED, challenge))
            releaseHeld()
        }
    }

    /** Authentication failed: the refusals held for it reach their callers after all. */
    private fun releaseHeld() {
        val (subs, events) =
            synchronized(lock) {
                // The held REQs are also removed from [reqs] so no new socket sends them. Their
                // CLOSED and the events' failed OKs are rebuilt from the stored refusal messages
                // and delivered to [owner] as if just received.
                val subs = heldReqs.toMap()
                val events = heldEvents.toMap()
                subs.keys.forEach { reqs.remove(it) }
                heldReqs.clear()
                heldEvents.clear()
                subs to events
            }
        subs.forEach { (subId, message) -> owner.onMessage(this, ClosedMessage(subId, message)) }
        events.forEach { (id, held) -> owner.onMessage(this, OkMessage(id, false, held.second)) }
    }

    private fun sendEvent(event: Event) {
        // Recorded before sending, so an OK that arrives at once still finds the event, and a drop
        // before the OK puts it back in [outbox].
        synchronized(lock) { outboxSent[event.id] = event }
        send(EventCmd(event))
    }

    private fun setAuth(snapshot: RelayAuthSnapshot) {
        // [owner] is told outside the lock.
        synchronized(lock) { auth = snapshot }
        owner.onAuthChanged(this, snapshot)
    }

    private fun onDrop(
        ws: WebSocket,
        error: String?,
    ) {
        synchronized(lock) {
            // Only a drop of the current socket counts, which keeps a forced [reconnect] or a
            // [disconnect] from triggering a redial.
            if (ws !== socket) return
            resetSocketLocked()
            if (!closedForGood && hasWorkLocked()) {
                // The delay doubles from 1 s per failed attempt and is capped. Attempts 0, 1 and 5
                // wait 1 s, 2 s and 32 s; attempt 6 gives 64 s, capped at 60 s, and every later
                // attempt stays at 60 s.
                val wait = minOf(MAX_BACKOFF_MS, MIN_BACKOFF_MS shl minOf(attempts, 6))
                attempts++
                reconnectJob =
                    scope.launch {
                        delay(wait)
                        // Cleared before [connectIfNeeded] because an active job blocks dialing. A
                        // job cancelled by [reconnect] or [disconnect] ends at the delay.
                        synchronized(lock) { reconnectJob = null }
                        connectIfNeeded()
                    }
            }
        }
        // Reported for every drop of the current socket, whether or not a redial was scheduled.
        owner.onDisconnected(this, error)
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(
            webSocket: WebSocket,
            response: Response,
        ) = this@BasicRelayClient.onOpen(webSocket)

        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) = onText(webSocket, text)

        override fun onClosing(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            // Answers the relay's close frame so the closing handshake completes, then handles it
            // as a drop.
            webSocket.close(1000, null)
            // For example, code 1001 with reason `going away` gives `closed by the relay (1001:
            // going away)`, and an empty reason leaves just the code.
            onDrop(webSocket, "closed by the relay ($code${if (reason.isNotEmpty()) ": $reason" else ""})")
        }

        /**
         * Uses the exception's message, or its class name when the message is null.
         */
        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) = onDrop(webSocket, t.message ?: t.javaClass.simpleName)
    }

    companion object {
        /**
         * [onDrop] doubles this per failed attempt.
         */
        const val MIN_BACKOFF_MS = 1_000L
        /**
         * The cap on the doubled delay.
         */
        const val MAX_BACKOFF_MS = 60_000L
    }
}
