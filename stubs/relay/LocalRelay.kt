// Stands in for a Nostr relay server (NIP-01 with NIP-42 AUTH, NIP-45 COUNT and NIP-50 search as a
// plain substring match), so the program and the tests talk to a relay on this machine. Events are
// kept in memory only. Start it alone with `main` below; see the README, "Stand-ins (stubs/)".
package com.bririria.stubs.relay

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.verifyId
import com.bririria.quartz.nip01Core.crypto.verifySignature
import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.nip01Core.relay.commands.toClient.AuthMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.ClosedMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.CountMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EoseMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.EventMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.commands.toClient.NoticeMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.OkMessage
import com.bririria.quartz.nip01Core.relay.commands.toRelay.AuthCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CloseCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.Command
import com.bririria.quartz.nip01Core.relay.commands.toRelay.CountCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.EventCmd
import com.bririria.quartz.nip01Core.relay.commands.toRelay.ReqCmd
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * A small Nostr relay on [host]:[port] (port 0 picks a free one; [boundPort] tells which). Events
 * are checked (id and signature), stored, replaced per NIP-01 for replaceable and addressable
 * kinds, and sent to every open subscription they match. With [requireAuth], REQ, COUNT and EVENT
 * are refused with `auth-required:` until the connection has answered its NIP-42 challenge.
 */
class LocalRelay(
    port: Int = 0,
    host: String = "127.0.0.1",
    private val requireAuth: Boolean = false,
    private val log: (String) -> Unit = ::println,
    private val groups: Boolean = false,
) : WebSocketServer(InetSocketAddress(host, port)) {
    private class Session {
        val challenge: String = RandomInstance.randomChars(16)
        val subs = ConcurrentHashMap<String, List<Filter>>()

        @Volatile
        var authed: String? = null
    }

    private val lock = Any()
    private val events = ArrayList<Event>()
    private val sessions = ConcurrentHashMap<WebSocket, Session>()
    private val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    /** The port the relay listens on, once started. */
    val boundPort: Int get() = port

    /** Starts the relay and waits until it accepts connections. */
    fun startAndWait(): LocalRelay {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "relay did not start" }
        return this
    }

    override fun onStart() {
        started.countDown()
    }

    override fun onOpen(
        conn: WebSocket,
        handshake: ClientHandshake,
    ) {
        val session = Session()
        sessions[conn] = session
        send(conn, AuthMessage(session.challenge))
    }

    override fun onClose(
        conn: WebSocket,
        code: Int,
        reason: String,
        remote: Boolean,
    ) {
        sessions.remove(conn)
    }

    override fun onError(
        conn: WebSocket?,
        ex: Exception,
    ) {
        log("relay error: ${ex.message}")
    }

    override fun onMessage(
        conn: WebSocket,
        message: String,
    ) {
        val session = sessions[conn] ?: return
        val cmd =
            try {
                Command.fromJson(message)
            } catch (e: Exception) {
                send(conn, NoticeMessage("error: could not read ${message.take(80)}"))
                return
            }
        when (cmd) {
            is EventCmd -> onEvent(conn, session, cmd.event)
            is ReqCmd -> onReq(conn, session, cmd)
            is CloseCmd -> session.subs.remove(cmd.subId)
            is CountCmd -> onCount(conn, session, cmd)
            is AuthCmd -> onAuth(conn, session, cmd.event)
        }
    }

    private fun onEvent(
        conn: WebSocket,
        session: Session,
        event: Event,
    ) {
        val refusal =
            when {
                !event.verifyId() -> "invalid: event id does not match its fields"
                !verifies(event) -> "invalid: bad signature"
                event.kind == AUTH_KIND -> "invalid: AUTH events are sent with AUTH"
                requireAuth && session.authed == null -> "auth-required: authenticate to publish"
                else -> null
            }
        if (refusal != null) {
            log("refused ${event.id}: $refusal")
            send(conn, OkMessage(event.id, false, refusal))
            return
        }
        val groupRefusal = if (groups) applyGroupEvent(event) else null
        if (groupRefusal != null) {
            log("refused ${event.id}: $groupRefusal")
            send(conn, OkMessage(event.id, false, groupRefusal))
            return
        }
        // Kind-5 deletion requests are stored like any other event and remove nothing, unlike a
        // relay following NIP-09, which drops the events they name.
        val stored = store(event)
        if (stored != null) {
            // Both duplicates and events beaten by a newer stored version get OK false here,
            // whereas NIP-01 answers an event the relay already has with true and a "duplicate:"
            // message.
            send(conn, OkMessage(event.id, false, stored))
            return
        }
        log("accepted kind ${event.kind} ${event.id} from ${event.pubKey}: ${event.content.take(80)}")
        send(conn, OkMessage(event.id, true, ""))
        sessions.forEach { (other, otherSession) ->
            otherSession.subs.forEach { (subId, filters) ->
                if (filters.any { it.match(event) }) send(other, EventMessage(subId, event))
            }
        }
    }

    private fun verifies(event: Event) =
        try {
            event.verifySignature()
        } catch (e: Exception) {
            false
        }

    /** Keeps [event]; returns why it was not kept, or null. */
    private fun store(event: Event): String? {
        if (event.kind in EPHEMERAL) return null
        synchronized(lock) {
            if (events.any { it.id == event.id }) return "duplicate: already have this event"
            val key = replaceKey(event)
            if (key != null) {
                val older = events.filter { replaceKey(it) == key }
                if (older.any { newer(it, event) }) return "duplicate: a newer version is stored"
                events.removeAll(older.toSet())
            }
            events.add(event)
        }
        return null
    }

    /** The key under which only the newest event is kept, or null for a regular event. */
    private fun replaceKey(event: Event): String? =
        when {
            event.kind == 0 || event.kind == 3 || event.kind in REPLACEABLE -> "${event.kind}:${event.pubKey}"
            event.kind in ADDRESSABLE -> "${event.kind}:${event.pubKey}:${event.tags.firstOrNull { it.size > 1 && it[0] == "d" }?.get(1) ?: ""}"
            else -> null
        }

    /** True if [a] wins over [b]: later, or as old with the lower id (NIP-01). */
    private fun newer(
        a: Event,
        b: Event,
    ) = a.createdAt > b.createdAt || (a.createdAt == b.createdAt && a.id < b.id)

    private fun onReq(
        conn: WebSocket,
        session: Session,
        cmd: ReqCmd,
    ) {
        if (requireAuth && session.authed == null) {
            send(conn, ClosedMessage(cmd.subId, "auth-required: authenticate to read"))
            return
        }
        session.subs[cmd.subId] = cmd.filters
        val found = query(cmd.filters)
        log("REQ ${cmd.subId}: ${cmd.filters.joinToString { it.toJson() }} -> ${found.size} stored")
        found.forEach { send(conn, EventMessage(cmd.subId, it)) }
        send(conn, EoseMessage(cmd.subId))
    }

    private fun onCount(
        conn: WebSocket,
        session: Session,
        cmd: CountCmd,
    ) {
        if (requireAuth && session.authed == null) {
            send(conn, ClosedMessage(cmd.queryId, "auth-required: authenticate to count"))
            return
        }
        val count = synchronized(lock) { events.count { e -> cmd.filters.any { it.match(e) } } }
        send(conn, CountMessage(cmd.queryId, count.toLong()))
    }

    /** The stored events matching any of [filters], newest first, each filter capped at its limit. */
    fun query(filters: List<Filter>): List<Event> {
        val all = synchronized(lock) { events.toList() }
        val sorted = all.sortedWith(compareByDescending<Event> { it.createdAt }.thenBy { it.id })
        val picked = LinkedHashSet<Event>()
        filters.forEach { filter ->
            val matching = sorted.asSequence().filter { filter.match(it) }
            picked += (filter.limit?.let { matching.take(it) } ?: matching).toList()
        }
        return picked.sortedWith(compareByDescending<Event> { it.createdAt }.thenBy { it.id })
    }

    private fun onAuth(
        conn: WebSocket,
        session: Session,
        event: Event,
    ) {
        val challenge = event.tags.firstOrNull { it.size > 1 && it[0] == "challenge" }?.get(1)
        val refusal =
            when {
                event.kind != AUTH_KIND -> "invalid: not a kind $AUTH_KIND event"
                !event.verifyId() || !verifies(event) -> "invalid: bad signature"
                challenge != session.challenge -> "invalid: wrong challenge"
                // Only that a relay tag is present is checked, not its URL; NIP-42 has the relay
                // check that the URL names itself.
                event.tags.none { it.size > 1 && it[0] == "relay" } -> "invalid: no relay tag"
                kotlin.math.abs(System.currentTimeMillis() / 1000 - event.createdAt) > 600 -> "invalid: stale"
                else -> null
            }
        if (refusal == null) {
            session.authed = event.pubKey
            log("authenticated ${event.pubKey}")
        }
        send(conn, OkMessage(event.id, refusal == null, refusal ?: ""))
    }

    private fun send(
        conn: WebSocket,
        msg: Message,
    ) {
        if (conn.isOpen) KiteWriter.toJsonOrNull(msg)?.let { conn.send(it) }
    }

    // NIP-29 relay groups (with [groups]): the relay keeps each group's name, about, flags, admins,
    // members and invite codes from the requests sent to it (9000 put-user, 9002 edit-metadata,
    // 9007 create-group, 9009 create-invite, 9021 join, 9022 leave) and publishes the group's
    // metadata, admins and members (39000-39002) signed with its own key. Other events with an `h`
    // tag are taken from members only.
    private class Group(
        val id: String,
    ) {
        var name = id
        var about = ""
        var closed = false
        var dm = false
        val admins = LinkedHashSet<String>()
        val members = LinkedHashSet<String>()
        val codes = HashSet<String>()
        var stamp = 0L
    }

    private val groupsById = ConcurrentHashMap<String, Group>()

    /** The relay's own key, which signs the groups' 39000-39002 events. */
    val groupSigner by lazy { NostrSignerInternal(KeyPair()) }

    /** Applies a group request; returns why [event] is refused, or null. */
    private fun applyGroupEvent(event: Event): String? {
        fun value(name: String) = event.tags.firstOrNull { it.size > 1 && it[0] == name }?.get(1)
        val id = value("h") ?: return null
        val group: Group
        synchronized(groupsById) {
            if (event.kind == 9007) {
                if (groupsById.containsKey(id)) return "duplicate: group $id exists"
                group = Group(id).also { groupsById[id] = it }
                group.name = value("name") ?: id
                group.closed = event.tags.any { it.isNotEmpty() && it[0] == "closed" }
                group.dm = event.tags.any { it.isNotEmpty() && it[0] == "dm" }
                group.admins += event.pubKey
                group.members += event.pubKey
                if (group.dm) group.members += event.tags.filter { it.size > 1 && it[0] == "p" }.map { it[1] }
                log("group $id created by ${event.pubKey}${if (group.dm) " (DM)" else ""}")
            } else {
                group = groupsById[id] ?: return "invalid: no group $id on this relay"
                val admin = event.pubKey in group.admins
                // NIP-29's remove-user (9001), delete-event (9005) and delete-group (9008) fall to
                // the member check below: a member's request is stored and changes nothing.
                when (event.kind) {
                    9021 -> {
                        if (group.closed && value("code") !in group.codes) return "restricted: group $id is closed, an invite code is needed"
                        group.members += event.pubKey
                        log("group $id: ${event.pubKey} joined")
                    }
                    9022 -> group.members -= event.pubKey
                    9002, 9009, 9000 -> if (!admin) return "restricted: only admins of $id may do that"
                    else -> if (event.pubKey !in group.members) return "restricted: not a member of group $id"
                }
                when (event.kind) {
                    9002 -> {
                        value("name")?.let { group.name = it }
                        value("about")?.let { group.about = it }
                        log("group $id renamed to ${group.name}")
                    }
                    9009 -> value("code")?.let { group.codes += it; log("group $id: invite code $it registered") }
                    // Only the first p tag is taken and any role in it is ignored, so no one is
                    // ever added to admins and the creator stays the only admin, unlike NIP-29's
                    // put-user, which can give roles.
                    9000 -> value("p")?.let { group.members += it }
                }
            }
        }
        if (event.kind in 9000..9022) publishGroupState(group)
        return null
    }

    private fun publishGroupState(group: Group) {
        val signed =
            synchronized(groupsById) {
                group.stamp = maxOf(System.currentTimeMillis() / 1000, group.stamp + 1)
                val d = arrayOf("d", group.id)
                val meta =
                    listOf(d, arrayOf("name", group.name), arrayOf("about", group.about)) +
                        listOfNotNull(if (group.closed) arrayOf("closed") else null, if (group.dm) arrayOf("dm") else null) +
                        (if (group.dm) group.members.map { arrayOf("p", it) } else emptyList())
                listOf(
                    groupSigner.signSync<Event>(group.stamp, 39000, meta.toTypedArray(), ""),
                    groupSigner.signSync<Event>(group.stamp, 39001, (listOf(d) + group.admins.map { arrayOf("p", it, "admin") }).toTypedArray(), ""),
                    groupSigner.signSync<Event>(group.stamp, 39002, (listOf(d) + group.members.map { arrayOf("p", it) }).toTypedArray(), ""),
                )
            }
        signed.forEach { event ->
            if (store(event) != null) return@forEach
            sessions.forEach { (other, otherSession) ->
                otherSession.subs.forEach { (subId, filters) ->
                    if (filters.any { it.match(event) }) send(other, EventMessage(subId, event))
                }
            }
        }
    }

    companion object {
        const val AUTH_KIND = 22242
        val REPLACEABLE = 10000..19999
        val EPHEMERAL = 20000..29999
        val ADDRESSABLE = 30000..39999
    }
}

/**
 * Runs the relay stand-in: `LocalRelay [port]`, or the port in `RELAY_PORT` (7777 when neither is
 * given); `RELAY_AUTH_REQUIRED=1` makes it refuse readers and writers until they authenticate.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("RELAY_PORT")?.toIntOrNull() ?: 7777
    val relay = LocalRelay(port, requireAuth = System.getenv("RELAY_AUTH_REQUIRED") == "1", groups = System.getenv("RELAY_GROUPS") == "1").startAndWait()
    println("Relay stand-in listening on ws://127.0.0.1:${relay.boundPort}/")
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop(1000) })
    Thread.currentThread().join()
}
