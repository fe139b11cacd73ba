/*
 * Keeps browser history in a state flow backed by a JSON file. The list is read once at
 * construction. record and remove both go through change, which edits the current list, publishes
 * it and rewrites the whole file, so after a successful write the file matches the list.
 */
package com.bririria.amethyst.commons.browser

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException

/**
 * The pages the browser opened, newest first, one entry per address, kept as JSON in [file]
 * (written through on every change; a file that cannot be read starts the history empty).
 */
class BrowserHistory(
    private val file: File,
) {
    /** A visited page; [lastVisit] in milliseconds. */
    @Serializable
    data class Entry(
        val url: String,
        val title: String? = null,
        val lastVisit: Long,
    )

    private val _entries = MutableStateFlow(read())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /** Puts [url] on top, visited now; a title given before is kept when none is given. */
    fun record(
        url: String,
        title: String? = null,
        now: Long = System.currentTimeMillis(),
    ) = change { list -> listOf(Entry(url, title ?: list.firstOrNull { it.url == url }?.title, now)) + list.filterNot { it.url == url } }

    fun remove(url: String) = change { list -> list.filterNot { it.url == url } }

    /**
     * Synchronized so two edits can't start from the same list and lose one result; the file write
     * happens under the same lock.
     */
    @Synchronized
    private fun change(edit: (List<Entry>) -> List<Entry>) {
        val next = edit(_entries.value)
        // An edit that changes nothing, such as removing an absent address, skips both the publish
        // and the write.
        if (next == _entries.value) return
        // The flow is updated before the write, so after a failed write the in-memory list is
        // ahead of the file until a later write succeeds.
        _entries.value = next
        try {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(serializer, next))
        } catch (e: IOException) {
            Log.w("BrowserHistory", "Cannot write ${file.path}", e)
        }
    }

    private fun read(): List<Entry> {
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString(serializer, file.readText())
        } catch (e: IOException) {
            Log.w("BrowserHistory", "Cannot read ${file.path}", e)
            emptyList()
        } catch (e: SerializationException) {
            Log.w("BrowserHistory", "Cannot read ${file.path}", e)
            emptyList()
        }
    }

    private companion object {
        /**
         * Unknown keys are skipped, so a file with extra fields still loads.
         */
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(Entry.serializer())
    }
}
