package com.bririria.quartz.openagents.core

import androidx.compose.runtime.Immutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Portable reference to an immutable content-addressed object,
 * identified by `digest` + `size` + `media_type`, optionally pointing
 * at a Nostr event and at alternative sources.
 *
 * Wire shape:
 * ```
 * {
 *   "digest": "sha256:<lowercase-hex-64>",
 *   "size": <u64>,
 *   "media_type": "<mime>",
 *   "schema": "<mime>",      // optional, payload schema
 *   "event": EventRef?,      // optional Nostr event
 *   "sources": ArtifactSource[]?,  // optional alternative pointers
 * }
 * ```
 */
@Serializable
@Immutable
data class ArtifactRef(
    val digest: String,
    val size: Long,
    @SerialName("media_type")
    val mediaType: String,
    val schema: String? = null,
    val event: EventRef? = null,
    val sources: List<ArtifactSource>? = null,
) {
    /** True iff the digest is `sha256:` followed by 64 lowercase hex chars and size is non-negative. */
    fun isWellFormed(): Boolean {
        // The prefix match is case-sensitive, so "SHA256:" fails.
        if (!digest.startsWith(DIGEST_PREFIX)) return false
        val hex = digest.substring(DIGEST_PREFIX.length)
        if (!hex.isLowerHex64()) return false
        // Size is a signed Long, so a negative value can parse from the wire despite the u64 shape
        // and must be rejected here.
        return size >= 0
    }

    companion object {
        /**
         * Any other algorithm prefix makes isWellFormed return false.
         */
        const val DIGEST_PREFIX = "sha256:"
    }
}
