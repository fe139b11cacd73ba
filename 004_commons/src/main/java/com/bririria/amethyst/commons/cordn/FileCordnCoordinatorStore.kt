/*
 * Keeps the account's coordinator list as one JSON array of objects with pubKey, relays and label.
 * save writes the format that load reads, and both do their file work on the IO dispatcher.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnCoordinatorStore
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path

/** The account's coordinators as JSON in [file]. */
class FileCordnCoordinatorStore(
    private val file: Path,
    private val fileSystem: FileSystem = platformFileSystem,
) : CordnCoordinatorStore {
    override suspend fun load(): List<CoordinatorConfig> =
        withContext(Dispatchers.IO) {
            // A missing file means no coordinators have been saved yet and gives an empty list,
            // not an error.
            if (!fileSystem.exists(file)) return@withContext emptyList()
            // Each entry must have pubKey and relays, or load throws. A relay that no longer
            // normalizes is dropped without failing the list. A missing or null label reads as
            // null.
            Json.parseToJsonElement(fileSystem.readBytes(file).decodeToString()).jsonArray.map {
                val o = it.jsonObject
                CoordinatorConfig(
                    o["pubKey"]!!.jsonPrimitive.content,
                    o["relays"]!!.jsonArray.mapNotNull { r -> RelayUrlNormalizer.normalizeOrNull(r.jsonPrimitive.content) },
                    o["label"]?.jsonPrimitive?.contentOrNull,
                )
            }
        }

    /**
     * Every save rewrites the whole list.
     */
    override suspend fun save(configs: List<CoordinatorConfig>) {
        val json =
            JsonArray(
                configs.map {
                    buildJsonObject {
                        put("pubKey", it.pubKey)
                        put("relays", JsonArray(it.relays.map { r -> JsonPrimitive(r.url) }))
                        // A null label is written as JSON null, which contentOrNull in load reads
                        // back as null.
                        put("label", it.label?.let(::JsonPrimitive) ?: JsonNull)
                    }
                },
            )
        // The JSON is built on the caller's dispatcher; only the atomicWrite of the file moves to
        // IO.
        withContext(Dispatchers.IO) { fileSystem.atomicWrite(file, json.toString().encodeToByteArray()) }
    }
}
