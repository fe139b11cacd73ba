/*
 * Keeps the saved searches in a StateFlow that mirrors a JSON file, loading it once at
 * construction and rewriting the whole file on every change. save and delete take the same mutex,
 * so two changes can't both start from the same list and lose each other's edit.
 */
package com.bririria.amethyst.commons.search

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.util.UUID

/** The user's saved searches, kept as JSON in [file]. */
class SavedSearchStore(
    private val file: File,
) {
    private val mutex = Mutex()
    /**
     * The file is read synchronously when the store is created.
     */
    private val _saved = MutableStateFlow(read())
    val saved: StateFlow<List<SavedSearch>> = _saved.asStateFlow()

    /** Keeps [query] under [label] (the query's own text form when blank) and returns the new entry. */
    suspend fun save(
        label: String,
        query: SearchQuery,
    ): SavedSearch =
        mutex.withLock {
            // Ids are random UUIDs, so saving the same query twice keeps two entries.
            val entry = SavedSearch(UUID.randomUUID().toString(), label.trim().ifEmpty { QuerySerializer.serialize(query) }, query)
            write(_saved.value + entry)
            entry
        }

    suspend fun delete(id: String) {
        mutex.withLock { write(_saved.value.filterNot { it.id == id }) }
    }

    private suspend fun write(list: List<SavedSearch>) {
        _saved.value = list
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            // The JSON goes to a .tmp sibling, which then replaces the file. If renameTo fails, as
            // it can where the target already exists, the text is copied over instead and the
            // temporary file is deleted.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(serializer, list))
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    /**
     * A missing file gives an empty list. An unreadable or malformed file is logged and also
     * treated as empty, and the next save replaces it.
     */
    private fun read(): List<SavedSearch> =
        try {
            if (file.exists()) json.decodeFromString(serializer, file.readText()) else emptyList()
        } catch (e: IOException) {
            Log.w("SavedSearchStore", "Cannot read ${file.path}", e)
            emptyList()
        } catch (e: SerializationException) {
            Log.w("SavedSearchStore", "Cannot read ${file.path}", e)
            emptyList()
        }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(SavedSearch.serializer())
    }
}
