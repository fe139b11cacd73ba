/*
 * Holds a signed event's fields and converts the event to and from NIP-01 JSON. Parsing hands off
 * to JsonMapper, which picks the kind's class through EventFactory, and writing goes through
 * KiteWriter.
 */
package com.bririria.quartz.nip01Core.core

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.kite.KiteWriter
import kotlinx.serialization.json.jsonObject

/**
 * A signed Nostr event (NIP-01). [id] is the sha256 of the event's serialization and [sig] the
 * author's BIP-340 signature of that id; classes per kind extend this one.
 */
@Immutable
open class Event(
    val id: HexKey,
    val pubKey: HexKey,
    val createdAt: Long,
    val kind: Int,
    val tags: TagArray,
    val content: String,
    val sig: HexKey,
) : OptimizedSerializable {
    /** The event as NIP-01 JSON. */
    fun toJson(): String = KiteWriter.toJson(this)

    /**
     * Equality uses only id and sig, so two objects with the same id and sig compare equal
     * whatever their other fields hold. hashCode uses id alone, which stays consistent with that.
     */
    override fun equals(other: Any?): Boolean = other is Event && other.id == id && other.sig == sig

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = toJson()

    companion object {
        /** Parses NIP-01 JSON into the class of its kind; throws on malformed input. */
        fun fromJson(json: String): Event = JsonMapper.toEvent(JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject)

        fun fromJsonOrNull(json: String): Event? =
            try {
                fromJson(json)
            } catch (e: Exception) {
                null
            }
    }
}
