/*
 * Keeps the lasting napplet grants in one JSON file. Every operation reads the whole file and
 * every change rewrites it, all under one lock, so calls on this instance never interleave a read
 * with another call's write.
 */
package com.bririria.amethyst.commons.napplet.permissions

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.util.KmpLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/** The napplets' "always" and "never" capability answers, kept in [file] as `{coordinate: {capability: grant}}`. */
class FileNappletPermissionStore(
    private val file: File,
) : NappletPermissionStore {
    private val lock = KmpLock()

    /**
     * A missing or unparsable file, or any grant name that is not a GrantState, gives an empty
     * map. Capability names that are not recognized are skipped one by one.
     */
    private fun read(): MutableMap<String, MutableMap<NappletCapability, GrantState>> =
        runCatching {
            Json.parseToJsonElement(file.readText()).jsonObject.mapValuesTo(HashMap<String, MutableMap<NappletCapability, GrantState>>()) { (_, grants) ->
                grants.jsonObject.entries
                    .mapNotNull { (cap, grant) -> NappletCapability.fromWire(cap)?.let { it to GrantState.valueOf(grant.jsonPrimitive.content) } }
                    .toMap(HashMap<NappletCapability, GrantState>())
            }
        }.getOrDefault(HashMap())

    private fun write(data: Map<String, Map<NappletCapability, GrantState>>) {
        file.parentFile?.mkdirs()
        // The data is written to a sibling `.tmp` file first, which is then renamed over the
        // target. If the rename fails, the temp file is copied over the target and then deleted.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JsonObject(data.mapValues { (_, grants) -> JsonObject(grants.entries.associate { it.key.wire to JsonPrimitive(it.value.name) }) }).toString())
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * This is a read-modify-write under the lock. The file is written even when [change] leaves
     * the data as it was.
     */
    private fun <T> edit(change: (MutableMap<String, MutableMap<NappletCapability, GrantState>>) -> T): T =
        lock.withLock { read().let { data -> change(data).also { write(data) } } }

    override suspend fun load(coordinate: String): Map<NappletCapability, GrantState> = lock.withLock { read()[coordinate].orEmpty() }

    override suspend fun store(
        coordinate: String,
        capability: NappletCapability,
        grant: GrantState,
    ) {
        // Only ALLOW_ALWAYS and DENY are stored. ASK, ALLOW_ONCE and ALLOW_SESSION are ignored
        // here.
        if (grant == GrantState.ALLOW_ALWAYS || grant == GrantState.DENY) edit { it.getOrPut(coordinate) { HashMap() }[capability] = grant }
    }

    override suspend fun clear(coordinate: String) {
        // Removes every grant the coordinate has.
        edit { it.remove(coordinate) }
    }

    override suspend fun all(): Map<String, Map<NappletCapability, GrantState>> = lock.withLock { read() }

    override suspend fun remove(
        coordinate: String,
        capability: NappletCapability,
    ) {
        // Removing the last capability can leave an empty object stored for the coordinate.
        edit { it[coordinate]?.remove(capability) }
    }
}
