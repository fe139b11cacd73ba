/*
 * Keeps received events in an SQLite table keyed by event id, opened once at construction. Every
 * read and write locks on the one JDBC connection, so listener callbacks and the suspend
 * maintenance calls never use it at once. count mirrors the row total: store adds one per inserted
 * row, and every bulk update recounts the table. A failed insert switches writesEnabled off, and
 * only enableWrites turns it back on.
 */
package com.bririria.amethyst.desktop.relay

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.relay.client.listeners.IRelayClientListener
import com.bririria.quartz.nip01Core.relay.commands.toClient.EventMessage
import com.bririria.quartz.nip01Core.relay.commands.toClient.Message
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

/**
 * The app's store on disk of the events it receives from the relays: an SQLite file, one row per
 * event id. As a client listener it keeps every event a relay sends but the ephemeral ones. A
 * write that fails (a full disk) turns writes off until [enableWrites], so the app does not fail
 * on every event after.
 */
class LocalRelayStore(
    file: File,
    /** What [pruneOldEvents] keeps: events created within this many seconds. */
    private val keepSeconds: Long = 90L * 24 * 3600,
) : IRelayClientListener {
    /**
     * Declared before _count, whose initializer counts rows on this connection; property
     * initializers run in order.
     */
    private val connection: Connection =
        file.parentFile.mkdirs().let { DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}") }.apply {
            createStatement().use {
                it.executeUpdate("CREATE TABLE IF NOT EXISTS events (id TEXT PRIMARY KEY, kind INTEGER NOT NULL, created_at INTEGER NOT NULL, json TEXT NOT NULL)")
            }
        }

    private val _count = MutableStateFlow(countRows())

    /** How many events the store holds. */
    val count: StateFlow<Int> = _count

    @Volatile
    var writesEnabled = true
        private set

    override fun onIncomingMessage(
        relay: NormalizedRelayUrl,
        msg: Message,
    ) {
        // Ephemeral events (kinds 20000-29999: signer requests, wallet answers) are not kept, as on a relay.
        if (msg is EventMessage && msg.event.kind !in 20000..29999) store(msg.event)
    }

    /** Keeps [event]; false when it was there already or writes are off. */
    fun store(event: Event): Boolean =
        synchronized(connection) {
            // Checked inside the lock, so no insert starts after a failure has turned writes off.
            if (!writesEnabled) return false
            try {
                val added =
                    connection.prepareStatement("INSERT OR IGNORE INTO events (id, kind, created_at, json) VALUES (?, ?, ?, ?)").use {
                        it.setString(1, event.id)
                        it.setInt(2, event.kind)
                        it.setLong(3, event.createdAt)
                        it.setString(4, event.toJson())
                        it.executeUpdate() > 0
                    }
                // Counting here avoids a COUNT query per event. With 100 rows, one new id gives
                // 101, while a repeated id leaves 100.
                if (added) _count.value += 1
                added
            } catch (e: SQLException) {
                // Any SQLException turns writes off. The event is dropped, not retried.
                Log.w("LocalRelayStore", "Writes turned off: ${e.message}")
                writesEnabled = false
                false
            }
        }

    fun enableWrites() {
        writesEnabled = true
    }

    /**
     * The bulk updates run whatever writesEnabled says, and an SQL error from them reaches the
     * caller.
     */
    suspend fun clearAll() = update("DELETE FROM events")

    /** Drops the events older than [keepSeconds]. */
    suspend fun pruneOldEvents() = update("DELETE FROM events WHERE created_at < ?", TimeUtils.now() - keepSeconds)

    /** Gives the room of deleted events back to the disk. */
    suspend fun vacuum() = update("VACUUM")

    /** Writes every event to [file], one JSON event per line, oldest first; returns how many. */
    suspend fun exportEvents(file: File): Int =
        withContext(Dispatchers.IO) {
            // The lock is held for the whole export, so incoming events wait until the file is
            // written.
            synchronized(connection) {
                file.bufferedWriter().use { out ->
                    connection.createStatement().use { st ->
                        st.executeQuery("SELECT json FROM events ORDER BY created_at, id").use { rows ->
                            var n = 0
                            while (rows.next()) {
                                out.write(rows.getString(1))
                                out.newLine()
                                n++
                            }
                            n
                        }
                    }
                }
            }
        }

    /**
     * Keeps each event of [file] (one JSON event per line) whose id and signature check out, and
     * returns the events read (those it already held too); other lines are skipped.
     */
    suspend fun importEvents(file: File): List<Event> =
        withContext(Dispatchers.IO) {
            // Lines are parsed lazily inside useLines, and a line that fails to parse or verify is
            // dropped silently. store's answer is ignored, so the returned list still holds an
            // event already present, or one not written while writes are off.
            file.useLines { lines ->
                lines
                    .filter { it.isNotBlank() }
                    .mapNotNull { Event.fromJsonOrNull(it)?.takeIf { event -> event.verify() } }
                    .onEach { store(it) }
                    .toList()
            }
        }

    private suspend fun update(
        sql: String,
        vararg values: Long,
    ) = withContext(Dispatchers.IO) {
        synchronized(connection) {
            // Binds each value as a 1-based parameter: pruneOldEvents' one cutoff fills the single
            // placeholder. The default keepSeconds is 7,776,000, so at a now of 1,000,000,000 the
            // cutoff is 992,224,000.
            connection.prepareStatement(sql).use { st ->
                values.forEachIndexed { i, v -> st.setLong(i + 1, v) }
                st.executeUpdate()
            }
            _count.value = countRows()
        }
    }

    private fun countRows(): Int =
        synchronized(connection) {
            connection.createStatement().use { st -> st.executeQuery("SELECT COUNT(*) FROM events").use { it.next(); it.getInt(1) } }
        }

    fun close() = connection.close()
}
