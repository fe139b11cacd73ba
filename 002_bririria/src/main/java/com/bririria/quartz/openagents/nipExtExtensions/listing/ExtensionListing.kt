/*
 * Models an extension listing as a serializable JSON record, checks whether it is well formed, and
 * writes it back out. Decoding and encoding both go through OaJson.json, so its settings govern
 * both directions. parse does no validation, so callers must check isWellFormed before trusting
 * the fields.
 */
package com.bririria.quartz.openagents.nipExtExtensions.listing

import androidx.compose.runtime.Immutable
import com.bririria.quartz.openagents.core.EventRef
import com.bririria.quartz.openagents.core.OaJson
import com.bririria.quartz.openagents.core.PackageId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * An extension listing, carried as JSON.
 *
 * A published listing points to a well-formed `release`; a hidden one has no release.
 * The custom [toJson] writes an explicit `release: null` (right after `state`) when no
 * release is set, since default values are left out by the serializer.
 */
@Serializable
@Immutable
data class ExtensionListing(
    val v: Int? = 1,
    val requires: List<String>? = emptyList(),
    val type: String? = "listing",
    @SerialName("package") val packageId: String? = null,
    val state: String? = null,
    val release: EventRef? = null,
    val title: String? = null,
    val description: String? = null,
    val meta: JsonObject? = null,
) {
    fun parsedPackage(): PackageId? = PackageId.parse(packageId)

    fun isPublished() = state == STATE_PUBLISHED

    fun isHidden() = state == STATE_HIDDEN

    fun isWellFormed(): Boolean {
        // A null or different v or type fails here, as does a package string that PackageId.parse
        // rejects.
        if (v != 1 || type != "listing" || parsedPackage() == null) return false
        return when (state) {
            // A missing release makes a published listing malformed rather than throwing.
            STATE_PUBLISHED -> release?.isWellFormed() ?: false
            STATE_HIDDEN -> release == null
            else -> false
        }
    }

    fun toJson(): String {
        val element: JsonObject = OaJson.json.encodeToJsonElement(serializer(), this).jsonObject
        // Patching is skipped if the encoder already wrote a release key.
        if (release == null && !element.containsKey(RELEASE)) {
            val patched =
                buildMap<String, JsonElement> {
                    for ((k, v) in element) {
                        put(k, v)
                        // buildMap keeps insertion order, so release lands directly after state in
                        // the output.
                        if (k == STATE) put(RELEASE, JsonNull)
                    }
                    // When state was omitted, release is appended at the end instead.
                    if (!containsKey(RELEASE)) put(RELEASE, JsonNull)
                }
            return JsonObject(patched).toString()
        }
        return element.toString()
    }

    companion object {
        const val STATE_PUBLISHED = "published"
        const val STATE_HIDDEN = "hidden"

        private const val STATE = "state"
        private const val RELEASE = "release"

        /**
         * Returns the decoded listing as is, whether or not it is well formed.
         */
        fun parse(content: String): ExtensionListing = OaJson.json.decodeFromString(serializer(), content)
    }
}
