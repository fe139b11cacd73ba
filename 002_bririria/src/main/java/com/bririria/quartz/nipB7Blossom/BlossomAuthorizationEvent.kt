/*
 * Builds, encodes and decodes Blossom authorizations: the two factories sign a kind-24242 template
 * whose expiration is createdAt plus VALID_FOR, toAuthorizationHeader packs a signed event into a
 * header value, and fromAuthorizationHeader reverses that packing. The readers take the first `t`
 * and `expiration` tags and every `x` tag.
 */
package com.bririria.quartz.nipB7Blossom

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils
import java.util.Base64

/**
 * A Blossom authorization (kind 24242, BUD-11): the verb in `t` (upload, list, get, delete), the
 * blob's sha256 in `x` where the verb names one, and an `expiration`. Servers read it from the
 * `Authorization: Nostr <base64url>` header.
 */
@Immutable
class BlossomAuthorizationEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The first `t` tag's value, blank or not.
     */
    fun type(): String? = tags.firstOrNull { it.size >= 2 && it[0] == "t" }?.get(1)

    fun hashes(): List<HexKey> = tags.filter { it.size >= 2 && it[0] == "x" }.map { it[1] }

    /**
     * A non-numeric value gives null; the expiry is not compared with the clock here.
     */
    fun expiration(): Long? = tags.firstOrNull { it.size >= 2 && it[0] == "expiration" }?.get(1)?.toLongOrNull()

    /** The HTTP header value: `Nostr ` and the event's JSON, base64url without padding. */
    fun toAuthorizationHeader(): String = "Nostr " + Base64.getUrlEncoder().withoutPadding().encodeToString(toJson().toByteArray())

    companion object {
        const val KIND = 24242

        /** How long a new authorization stays valid, in seconds. */
        const val VALID_FOR = 3600L

        /** An authorization to upload the blob [hash] of [size] bytes; [alt] describes it. */
        suspend fun createUploadAuth(
            hash: HexKey,
            size: Long,
            alt: String,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
        ): BlossomAuthorizationEvent =
            signer.sign(
                eventTemplate(KIND, alt.ifBlank { "Upload Blob" }, createdAt) {
                    // The tags are t, x, size and expiration, in that order; a blank alt falls
                    // back to `Upload Blob` as the content.
                    add(arrayOf("t", "upload"))
                    add(arrayOf("x", hash))
                    add(arrayOf("size", size.toString()))
                    // With createdAt 1000 the expiration is 4600.
                    add(arrayOf("expiration", (createdAt + VALID_FOR).toString()))
                },
            )

        /** An authorization to list the signer's blobs. */
        suspend fun createListAuth(
            signer: NostrSigner,
            alt: String = "List Blobs",
            createdAt: Long = TimeUtils.now(),
        ): BlossomAuthorizationEvent =
            signer.sign(
                eventTemplate(KIND, alt, createdAt) {
                    // A list authorization names no blob, so it carries no `x` or `size` tag.
                    add(arrayOf("t", "list"))
                    add(arrayOf("expiration", (createdAt + VALID_FOR).toString()))
                },
            )

        /** The event an `Authorization: Nostr …` [header] carries, or null when it carries none. */
        fun fromAuthorizationHeader(header: String?): Event? {
            // The `Nostr ` prefix must lead the header exactly; whitespace around the header and
            // after the prefix is trimmed.
            val encoded = header?.trim()?.takeIf { it.startsWith("Nostr ") }?.removePrefix("Nostr ")?.trim() ?: return null
            // Padding is stripped, so padded and unpadded base64url both decode; bad base64 gives
            // null instead of throwing.
            val json = runCatching { String(Base64.getUrlDecoder().decode(encoded.trimEnd('='))) }.getOrNull() ?: return null
            // Kind, signature and expiration are left to the caller; whatever event the JSON holds
            // comes back.
            return Event.fromJsonOrNull(json)
        }
    }
}
