/*
 * The whole state is written and read as one JSON object. Fields missing on decode take their
 * defaults, and unknown keys are ignored. fromJsonOrNull returns null on any decoding failure.
 */
package com.bririria.quartz.concord.cord02Community

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What a community's owner publishes on its control plane, whole, each time it changes: name,
 * description, pictures, relays, channels by id, the members the owner has seen, the keys of the
 * private channels (each channel's keys by epoch, oldest first, hex) and the pinned messages of
 * each channel (rumor id to the second the pin ends, 0 for never).
 */
@Serializable
data class ConcordCommunityState(
    val name: String = "",
    val about: String = "",
    val icon: ImagePointer? = null,
    val banner: ImagePointer? = null,
    val relays: List<String> = emptyList(),
    val channels: Map<String, ConcordChannel> = emptyMap(),
    val members: Set<String> = emptySet(),
    val privateKeys: Map<String, List<String>> = emptyMap(),
    val pins: Map<String, Map<String, Long>> = emptyMap(),
) {
    /**
     * Uses kotlinx's default of not encoding fields still at their default values.
     */
    fun toJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        // Any exception, including a wrong field type, becomes null.
        fun fromJsonOrNull(json: String): ConcordCommunityState? = runCatching { JSON.decodeFromString(serializer(), json) }.getOrNull()
    }
}
