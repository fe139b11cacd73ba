/*
 * Holds the list in a StateFlow loaded once at construction. Every edit runs under a Mutex,
 * updates the flow, then writes the whole list on the IO dispatcher through a temp file renamed
 * over the target. An edit that leaves the list equal skips the write.
 */
package com.bririria.amethyst.commons.feeds.custom

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * The user's feeds, kept as JSON in [file]. A missing file starts from [defaults]; a file that
 * cannot be read is logged and the defaults are used. Every change is written through.
 */
class FeedDefinitionRepository(
    private val file: File,
    defaults: List<FeedDefinition> = DEFAULT_FEEDS,
) {
    private val mutex = Mutex()
    /**
     * read returns null for both a missing and an unreadable file, so both start from the
     * defaults. Nothing is written until the first edit that changes the list.
     */
    private val _feeds = MutableStateFlow(read() ?: defaults)
    val feeds: StateFlow<List<FeedDefinition>> = _feeds.asStateFlow()

    fun get(id: String): FeedDefinition? = _feeds.value.firstOrNull { it.id == id }

    /** Appends [feed]; an id already in use is an [IllegalArgumentException]. */
    suspend fun add(feed: FeedDefinition) =
        change { list ->
            require(list.none { it.id == feed.id }) { "A feed with id ${feed.id} exists" }
            // The require runs inside change under the lock, so two concurrent adds of one id
            // cannot both pass. Its exception leaves add before the list or file is touched.
            list + feed
        }

    /** Replaces the feed with [feed]'s id, keeping its place; an unknown id changes nothing. */
    suspend fun update(feed: FeedDefinition) = change { list -> list.map { if (it.id == feed.id) feed else it } }

    /** Replaces the feed with [feed]'s id, or appends it when there is none. */
    suspend fun save(feed: FeedDefinition) =
        change { list -> if (list.any { it.id == feed.id }) list.map { if (it.id == feed.id) feed else it } else list + feed }

    suspend fun delete(id: String) = change { list -> list.filterNot { it.id == id } }

    /**
     * Pinning or unpinning an unknown id, or a feed already in that state, leaves the list equal
     * and writes nothing.
     */
    suspend fun pin(id: String) = change { list -> list.map { if (it.id == id) it.copy(pinned = true) else it } }

    suspend fun unpin(id: String) = change { list -> list.map { if (it.id == id) it.copy(pinned = false) else it } }

    private suspend fun change(edit: (List<FeedDefinition>) -> List<FeedDefinition>) {
        mutex.withLock {
            val next = edit(_feeds.value)
            // Returning here from inside withLock still releases the mutex.
            if (next == _feeds.value) return
            // The flow updates before the write. A failing write is not caught, so the error
            // reaches the caller while the flow is already ahead of the file.
            _feeds.value = next
            withContext(Dispatchers.IO) {
                file.parentFile?.mkdirs()
                // The full text goes to a sibling .tmp first. If renameTo fails, for example where
                // an existing file cannot be replaced, the text is copied over directly and the
                // temp file deleted.
                val tmp = File(file.path + ".tmp")
                tmp.writeText(FeedDefinitionSerializer.serializeList(next))
                if (!tmp.renameTo(file)) {
                    file.writeText(tmp.readText())
                    tmp.delete()
                }
            }
        }
    }

    private fun read(): List<FeedDefinition>? {
        if (!file.exists()) return null
        return try {
            // Malformed JSON arrives as a SerializationException, which extends
            // IllegalArgumentException, so the second catch handles it.
            FeedDefinitionSerializer.deserializeList(file.readText())
        } catch (e: IOException) {
            Log.w("FeedDefinitionRepository", "Cannot read ${file.path}", e)
            null
        } catch (e: IllegalArgumentException) {
            Log.w("FeedDefinitionRepository", "Cannot read ${file.path}", e)
            null
        }
    }

    companion object {
        /**
         * The only bundled feed. It uses the default- id prefix and starts pinned.
         */
        val DEFAULT_FEEDS = listOf(FeedDefinition("default-global", "Global", FeedSource.Global, pinned = true))
    }
}
