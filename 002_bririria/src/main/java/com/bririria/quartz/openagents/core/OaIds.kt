package com.bririria.quartz.openagents.core

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The JSON settings for OpenAgents record bodies: unknown keys ignored, defaults left out. */
object OaJson {
    val json: Json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
}

/** True for exactly 64 lowercase hex characters: an event id or a pubkey. */
fun String.isLowerHex64(): Boolean = length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

/** Package slugs and ids: a package id is `<root pubkey>/<slug>`. */
object OaIds {
    private val slugPattern = Regex("^[a-z0-9](?:[a-z0-9-]{0,62}[a-z0-9])?$")

    /** 1 to 64 lowercase letters, digits and inner hyphens. */
    fun isSlug(value: String): Boolean = slugPattern.matches(value)

    fun packageId(
        root: HexKey,
        slug: String,
    ): String = "$root/$slug"
}

/** A parsed package id: the publishing key [root] and the package [slug]. */
@Immutable
data class PackageId(
    val root: HexKey,
    val slug: String,
) {
    override fun toString(): String = OaIds.packageId(root, slug)

    companion object {
        fun parse(value: String?): PackageId? {
            val parts = value?.split('/') ?: return null
            if (parts.size != 2 || !parts[0].isLowerHex64() || !OaIds.isSlug(parts[1])) return null
            return PackageId(parts[0], parts[1])
        }
    }
}

/** An id qualified by the package that defines it: `<root>/<slug>/<name>`. */
@Immutable
data class QualifiedId(
    val packageId: PackageId,
    val name: String,
) {
    override fun toString(): String = "$packageId/$name"

    /** The id without its root key: `<slug>/<name>`. */
    fun path(): String = "${packageId.slug}/$name"

    companion object {
        fun parse(value: String?): QualifiedId? {
            val cut = value?.lastIndexOf('/') ?: return null
            if (cut < 0) return null
            val name = value.substring(cut + 1).takeIf { it.isNotEmpty() } ?: return null
            return PackageId.parse(value.substring(0, cut))?.let { QualifiedId(it, name) }
        }
    }
}

/** A pointer to a Nostr event by id, author and kind. */
@Serializable
@Immutable
data class EventRef(
    val id: String,
    val pubkey: String,
    val kind: Int,
) {
    fun isWellFormed(): Boolean = id.isLowerHex64() && pubkey.isLowerHex64() && kind >= 0
}
