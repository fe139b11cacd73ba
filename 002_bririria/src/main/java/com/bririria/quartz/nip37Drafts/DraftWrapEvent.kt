/*
 * Wraps and unwraps NIP-37 drafts. build serialises a draft template to JSON, encrypts it with
 * NIP-44 to the signer's own key, and adds d, k and expiration tags. decryptDraft reverses that
 * with the same signer. deletion publishes a blank wrap under the same d tag, which isDeleted
 * recognises and DraftEventCache skips.
 */
package com.bririria.quartz.nip37Drafts

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A draft (NIP-37, kind 31234): `d`, `k` the draft's kind, `expiration`; the content is the
 * unsigned draft event as JSON, NIP-44-encrypted by the author to themselves. A blank content
 * means the draft was deleted.
 */
@Immutable
class DraftWrapEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The test is blank, not just empty, so whitespace-only content also counts as deleted.
     */
    fun isDeleted(): Boolean = content.isBlank()

    /** The draft inside, which only its author's [signer] can read; throws when it can't be read. */
    suspend fun decryptDraft(signer: NostrSigner): EventTemplate<*> {
        // The draft is encrypted to its author's own key, so only that author can decrypt it. Any
        // other signer fails here with IllegalStateException before decryption starts.
        check(pubKey == signer.pubKey) { "The draft is not encrypted to this user" }
        // Decrypts with the wrap's own pubKey as the peer, matching build, which encrypts to
        // signer.pubKey.
        val json = Json.parseToJsonElement(signer.nip44Decrypt(content, pubKey)).jsonObject
        // created_at falls back to the wrap's createdAt, and content to "". kind is required: a
        // missing kind throws NoSuchElementException and a non-integer one throws
        // NumberFormatException. tags are re-serialised and read by PrivateTagsInContent, with []
        // when absent. The pubkey field that build writes is not read back.
        return EventTemplate<BaseAddressableEvent>(
            json["created_at"]?.jsonPrimitive?.long ?: createdAt,
            json.getValue("kind").jsonPrimitive.content.toInt(),
            PrivateTagsInContent.parse(json["tags"]?.toString() ?: "[]"),
            json["content"]?.jsonPrimitive?.content ?: "",
        )
    }

    companion object {
        const val KIND = 31234

        /** The wrap of [draft] under [dTag], encrypted by [signer] to themselves; expires after [expiresInSec]. */
        suspend fun build(
            dTag: String,
            draft: EventTemplate<*>,
            signer: NostrSigner,
            createdAt: Long = TimeUtils.now(),
            expiresInSec: Long = 90L * 24 * 3600,
        ): EventTemplate<DraftWrapEvent> {
            // The JSON uses the Nostr event field names. The draft's tags go through
            // PrivateTagsInContent.toJson, the same form decryptDraft parses back.
            val json =
                JsonObject(
                    mapOf(
                        "pubkey" to JsonPrimitive(signer.pubKey),
                        "created_at" to JsonPrimitive(draft.createdAt),
                        "kind" to JsonPrimitive(draft.kind),
                        "tags" to Json.parseToJsonElement(PrivateTagsInContent.toJson(draft.tags)),
                        "content" to JsonPrimitive(draft.content),
                    ),
                )
            return eventTemplate(KIND, signer.nip44Encrypt(json.toString(), signer.pubKey), createdAt) {
                dTag(dTag)
                add(arrayOf("k", draft.kind.toString()))
                // The default is 90 days, 7,776,000 seconds, so createdAt 1,000 gives an
                // expiration of 7,777,000.
                add(arrayOf("expiration", (createdAt + expiresInSec).toString()))
            }
        }

        /** The blank wrap that deletes the draft [dTag]. */
        fun deletion(
            dTag: String,
            kind: Int,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DraftWrapEvent> =
            eventTemplate(KIND, "", createdAt) {
                // Has the same kind, author and d tag as the wrap it deletes, so it replaces that
                // draft as the newest version. It carries no expiration tag.
                dTag(dTag)
                add(arrayOf("k", kind.toString()))
            }
    }
}
