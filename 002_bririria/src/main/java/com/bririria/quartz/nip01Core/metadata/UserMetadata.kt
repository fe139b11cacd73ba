/*
 * Converts profile JSON to and from a data class. parse accepts any JSON object, reads each field
 * as a trimmed string, and falls back to alternate keys for name, display name and picture. toJson
 * writes only the non-null fields, under the keys listed in FIELDS. bestName and lnAddress pick
 * between paired fields, with no check on their content.
 */
package com.bririria.quartz.nip01Core.metadata

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.JsonMapper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A user's profile: the JSON object of a kind-0 event's content (NIP-01, NIP-24 fields).
 * Fields the JSON leaves out or gives as non-strings are null; blank strings count as absent.
 */
@Immutable
data class UserMetadata(
    val name: String? = null,
    val displayName: String? = null,
    val picture: String? = null,
    val banner: String? = null,
    val about: String? = null,
    val website: String? = null,
    val nip05: String? = null,
    val lud16: String? = null,
    val lud06: String? = null,
    /** A CLINK offer (`noffer1…`) and a Bitcoin address the profile takes payments at. */
    val noffer: String? = null,
    val bitcoin: String? = null,
) {
    /** The name to show: `display_name`, else `name`, else null. */
    fun bestName(): String? = displayName ?: name

    /** The lightning address to pay: `lud16`, else `lud06`. */
    fun lnAddress(): String? = lud16 ?: lud06

    /** This profile as the JSON content of a kind-0 event, absent fields left out. */
    fun toJson(): String =
        buildJsonObject {
            // Keys come out in FIELDS order, and a null field is skipped rather than written as
            // JSON null. For example, UserMetadata(name = "a", about = "b") gives
            // {"name":"a","about":"b"}.
            FIELDS.forEach { (key, get) -> get(this@UserMetadata)?.let { put(key, JsonPrimitive(it)) } }
        }.toString()

    companion object {
        // Pairs each JSON key with its getter. These spellings are the only ones toJson writes,
        // while parse also accepts username, displayName and image.
        private val FIELDS: List<Pair<String, (UserMetadata) -> String?>> =
            listOf(
                "name" to { it.name },
                "display_name" to { it.displayName },
                "picture" to { it.picture },
                "banner" to { it.banner },
                "about" to { it.about },
                "website" to { it.website },
                "nip05" to { it.nip05 },
                "lud16" to { it.lud16 },
                "lud06" to { it.lud06 },
                "noffer" to { it.noffer },
                "bitcoin" to { it.bitcoin },
            )

        /** Reads a kind-0 content; null when it is not a JSON object. */
        fun parse(json: String): UserMetadata? {
            val obj =
                try {
                    // jsonObject throws when the top level is an array or a primitive, so that
                    // case lands in the catch along with malformed text.
                    JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject
                } catch (e: Exception) {
                    return null
                }
            // Each field takes the first key holding a non-blank string. For example, {"name":"
            // ","username":"bob"} gives name = "bob", because the blank name reads as absent.
            return UserMetadata(
                name = obj.text("name") ?: obj.text("username"),
                displayName = obj.text("display_name") ?: obj.text("displayName"),
                picture = obj.text("picture") ?: obj.text("image"),
                banner = obj.text("banner"),
                about = obj.text("about"),
                website = obj.text("website"),
                nip05 = obj.text("nip05"),
                lud16 = obj.text("lud16"),
                lud06 = obj.text("lud06"),
                noffer = obj.text("noffer"),
                bitcoin = obj.text("bitcoin"),
            )
        }

        // JSON null is a primitive whose isString is false, so it reads as absent. A kept value is
        // trimmed, so " a " becomes "a".
        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()?.ifBlank { null }
    }
}
