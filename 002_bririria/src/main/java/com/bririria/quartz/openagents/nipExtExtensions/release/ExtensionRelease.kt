package com.bririria.quartz.openagents.nipExtExtensions.release

import androidx.compose.runtime.Immutable
import com.bririria.quartz.openagents.core.ArtifactRef
import com.bririria.quartz.openagents.core.OaJson
import com.bririria.quartz.openagents.core.PackageId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * ExtensionRelease — the content of an extension release announcement.
 *
 * The `manifest` ArtifactRef pins the package manifest (`openagents.package.v1`).
 *
 * `fee_msat` + `payout` are the author's declared purchase terms (absent
 * or zero ⇒ free).
 */
@Serializable
@Immutable
data class ExtensionRelease(
    val v: Int? = 1,
    val requires: List<String>? = emptyList(),
    val type: String? = "release",
    @SerialName("package") val packageId: String? = null,
    val version: String? = null,
    val manifest: ArtifactRef? = null,
    @SerialName("fee_msat") val feeMsat: Long? = null,
    val payout: String? = null,
    val meta: JsonObject? = null,
) {
    fun parsedPackage(): PackageId? = PackageId.parse(packageId)

    /**
     * Strict validation: version 1, type "release", a parseable package id, a
     * non-empty version without whitespace, a well-formed manifest with the
     * expected schema, and coherent fee terms.
     */
    fun isWellFormed(): Boolean {
        // A null v or type fails here as well.
        if (v != 1 || type != "release") return false
        if (parsedPackage() == null) return false
        // A null or empty version fails, and so does any whitespace inside it, such as "1.0 beta".
        if (version.isNullOrEmpty() || version.any { it.isWhitespace() }) return false
        val m = manifest ?: return false
        if (!m.isWellFormed() || m.schema != MANIFEST_SCHEMA) return false
        val fee = feeMsat
        // A negative fee is rejected, while a null fee counts as zero below, so null or 0 means a
        // free release.
        if (fee != null && fee < 0L) return false
        // A priced release without a payout is unpurchasable.
        if ((fee ?: 0L) != 0L && payout.isNullOrBlank()) return false
        return true
    }

    fun toJson(): String = OaJson.json.encodeToString(serializer(), this)

    companion object {
        /** The ArtifactRef schema a release's manifest must carry. */
        const val MANIFEST_SCHEMA = "openagents.package.v1"

        // Decoding does not validate the fields, so check isWellFormed() on the result. Malformed
        // JSON makes decodeFromString throw.
        fun parse(content: String): ExtensionRelease = OaJson.json.decodeFromString(serializer(), content)
    }
}
