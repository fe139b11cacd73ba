/*
 * Packs a blob's hash, its key, the servers that hold it and the relays into one pasteable text
 * for another device, and reads it back.
 */
package com.bririria.quartz.cordn.appMultiDevice

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.Base64

/**
 * What the receiving device needs to take over: the blob's SHA-256 on the file [servers], the
 * key that opens it, and the [relays] where it says it took it. Written as `cordn-move:` and the
 * base64url of its JSON.
 */
@Serializable
data class CordnHandoffCode(
    val sha256: String,
    val key: String,
    val servers: List<String>,
    val relays: List<String> = emptyList(),
) {
    /**
     * The JSON of this object, as UTF-8 bytes, in base64url without padding, after the prefix.
     */
    fun encode(): String = PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(Json.encodeToString(serializer(), this).encodeToByteArray())

    companion object {
        const val PREFIX = "cordn-move:"

        // Any failure in base64 or JSON decoding gives null. A result with no servers, or with a
        // sha256 that is not 64 characters, is also rejected.
        fun decodeOrNull(text: String): CordnHandoffCode? =
            runCatching {
                // The text is trimmed and the prefix removed only if present, so a bare base64url
                // body decodes too.
                Json.decodeFromString(serializer(), Base64.getUrlDecoder().decode(text.trim().removePrefix(PREFIX)).decodeToString())
            }.getOrNull()?.takeIf { it.servers.isNotEmpty() && it.sha256.length == 64 }
    }
}
