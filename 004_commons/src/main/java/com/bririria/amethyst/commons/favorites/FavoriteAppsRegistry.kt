/*
 * Holds the list in a StateFlow loaded once at construction and rewrites the whole file on each
 * change. Manifests are kept apart, one file per coordinate, in a favorite_manifests folder beside
 * the list file. Every list edit goes through the synchronized change, so concurrent add and
 * remove calls are applied one after another.
 */
package com.bririria.amethyst.commons.favorites

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException

/**
 * The user's favorite apps, newest first, kept as JSON in [file]. A file that cannot be read is
 * logged and the list starts empty. Every change is written through.
 */
class FavoriteAppsRegistry(
    private val file: File,
) {
    private val _favorites = MutableStateFlow(read())
    val favorites: StateFlow<List<FavoriteApp>> = _favorites.asStateFlow()

    /** Adds [app] on top; an app with the same id is replaced. */
    fun add(app: FavoriteApp) = change { list -> listOf(app) + list.filterNot { it.id == app.id } }

    /**
     * Removing an unknown id leaves the list equal, so nothing is written.
     */
    fun remove(id: String) = change { list -> list.filterNot { it.id == id } }

    /** The signed manifest JSON kept for a starred Nostr app's [coordinate], or null. */
    fun cachedManifest(coordinate: String): String? = manifestFile(coordinate).takeIf { it.isFile }?.readText()

    /** Keeps [manifestJson] for [coordinate], so its intents resolve before the relays answer. */
    fun cacheManifest(
        coordinate: String,
        manifestJson: String,
    ) {
        // Any failure while writing is dropped, and the manifest is simply not cached.
        runCatching { manifestFile(coordinate).apply { parentFile.mkdirs() }.writeText(manifestJson) }
    }

    /**
     * Colons and both kinds of slash become underscores, so a coordinate makes one file name:
     * 1:ab:x is stored as 1_ab_x.json. A list file with no parent puts the folder under the
     * working directory.
     */
    private fun manifestFile(coordinate: String) = File(file.parentFile ?: File("."), "favorite_manifests/${coordinate.replace(':', '_').replace('/', '_').replace('\\', '_')}.json")

    @Synchronized
    private fun change(edit: (List<FavoriteApp>) -> List<FavoriteApp>) {
        val next = edit(_favorites.value)
        // An edit that changes nothing skips both the flow update and the write.
        if (next == _favorites.value) return
        // The flow updates before the write. A failed write is only logged, so the flow stays
        // ahead of the file until a later write succeeds.
        _favorites.value = next
        try {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(serializer, next))
        } catch (e: IOException) {
            Log.w("FavoriteAppsRegistry", "Cannot write ${file.path}", e)
        }
    }

    /**
     * A missing file, an IO error and malformed JSON all give an empty list; no other error is
     * caught here.
     */
    private fun read(): List<FavoriteApp> {
        if (!file.exists()) return emptyList()
        return try {
            json.decodeFromString(serializer, file.readText())
        } catch (e: IOException) {
            Log.w("FavoriteAppsRegistry", "Cannot read ${file.path}", e)
            emptyList()
        } catch (e: SerializationException) {
            Log.w("FavoriteAppsRegistry", "Cannot read ${file.path}", e)
            emptyList()
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(FavoriteApp.serializer())
    }
}
