/*
 * Decodes and encodes blob descriptors with one shared Json instance.
 */
package com.bririria.quartz.nipB7Blossom

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A blob descriptor (BUD-02), as a Blossom server answers an upload or a list. */
@Serializable
data class BlossomUploadResult(
    val url: String? = null,
    val sha256: String? = null,
    val size: Long? = null,
    val type: String? = null,
    val uploaded: Long? = null,
) {
    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        // Unknown keys are ignored and every field defaults to null, so a server that sends extra
        // or fewer fields still parses.
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(body: String): BlossomUploadResult = json.decodeFromString(serializer(), body)

        // The body must be a JSON array of descriptors.
        fun parseList(body: String): List<BlossomUploadResult> = json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(serializer()), body)
    }
}
