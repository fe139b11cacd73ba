/*
 * Defines the closed set of results a napplet request can produce; because the interface is
 * sealed, a `when` over it can be checked for exhaustiveness. Each variant carries only the data
 * for one outcome, such as a public key, published or fetched events, outbox lookups, storage
 * values, fetched resources, uploads, NIP-19 encoding, notifications or filesystem results.
 * Filesystem results are grouped under the nested `Fs` interface. Errors are ordinary variants
 * (`Denied`, `Unsupported`, `Failed`, `ResourceFailure`, `CommonFailure`, `FsFailure`) that are
 * returned like any other value. `ResourceItem`, `FsRoot` and `FsEntry` are not responses
 * themselves; they only appear inside other variants.
 */
package com.bririria.amethyst.commons.napplet.protocol

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.NappletNotification
import com.bririria.amethyst.commons.napplet.OutboxEvent
import com.bririria.amethyst.commons.napplet.OutboxRelayPlan
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** Responses to napplet requests. */
sealed interface NappletResponse {
    data class PublicKey(
        val pubkey: String,
    ) : NappletResponse

    data class Published(
        val event: Event,
        val relays: List<String>,
    ) : NappletResponse

    data class Events(
        val events: List<Event>,
    ) : NappletResponse

    data class ActionRegistered(
        val actionId: String,
        val binding: String? = null,
    ) : NappletResponse

    data object Subscribed : NappletResponse

    /**
     * `found` and `error` are independent nullable fields, so nothing in the type stops a found
     * event from arriving together with an error or an incomplete flag.
     */
    data class OutboxFound(
        val found: OutboxEvent?,
        val incomplete: Boolean,
        val error: String? = null,
    ) : NappletResponse

    data class OutboxEvents(
        val events: List<OutboxEvent>,
        val incomplete: Boolean,
    ) : NappletResponse

    data class OutboxPublished(
        val ok: Boolean,
        val event: Event?,
        val relays: Map<String, Boolean>,
        val error: String? = null,
    ) : NappletResponse

    data class OutboxPlan(
        val plan: OutboxRelayPlan,
    ) : NappletResponse

    data class OutboxSubscribed(
        val relays: Set<NormalizedRelayUrl>,
    ) : NappletResponse

    data class StorageValue(
        val value: String?,
    ) : NappletResponse

    data class Text(
        val value: String,
    ) : NappletResponse

    data class Strings(
        val values: List<String>,
    ) : NappletResponse

    data class Json(
        val raw: String,
    ) : NappletResponse

    data class Bytes(
        val bytes: ByteArray,
        val contentType: String,
    ) : NappletResponse {
        /**
         * A data class compares `ByteArray` fields by reference, so equality is overridden to
         * compare array contents: two `Bytes` with the same content type and equal bytes in
         * separate arrays are equal.
         */
        override fun equals(other: Any?): Boolean = other is Bytes && contentType == other.contentType && bytes.contentEquals(other.bytes)

        /**
         * This must hash the same fields `equals` compares, using `contentHashCode` so that equal
         * contents give equal hashes.
         */
        override fun hashCode(): Int = 31 * contentType.hashCode() + bytes.contentHashCode()
    }

    data class ResourceInfo(
        val schemes: List<String>,
        val maxBytes: Long,
        val maxUrls: Int,
    ) : NappletResponse

    /**
     * This is not a `NappletResponse`; it is one per-URL entry inside `ResourceItems`, where
     * `resource`, `error` and `message` may each be set or left null.
     */
    data class ResourceItem(
        val url: String,
        val resource: Bytes? = null,
        val error: String? = null,
        val message: String? = null,
    )

    data class ResourceItems(
        val items: List<ResourceItem>,
    ) : NappletResponse

    data class ResourceFailure(
        val error: String,
        val message: String? = null,
    ) : NappletResponse

    /**
     * `uploadId` defaults to `sha256` when one is given, else to `url`. For example,
     * `Uploaded("u", sha256 = "h")` gets id "h", while `Uploaded("u")` gets id "u". The default
     * reads `sha256`, so that parameter must stay declared before `uploadId`.
     */
    data class Uploaded(
        val url: String,
        val sha256: String? = null,
        val size: Long? = null,
        val mimeType: String? = null,
        val uploadId: String = sha256 ?: url,
        val updatedAt: Long = 0L,
    ) : NappletResponse

    data class CommonEncoded(
        val value: String,
        val nip19Type: String,
    ) : NappletResponse

    data class CommonDecoded(
        val nip19Type: String,
        val text: Map<String, String> = emptyMap(),
        val kind: Int? = null,
        val relays: List<String> = emptyList(),
    ) : NappletResponse

    data class CommonProfile(
        val pubkey: String,
        val event: Event?,
    ) : NappletResponse

    data class CommonFollowList(
        val pubkeys: List<String>,
    ) : NappletResponse

    data class CommonUnchanged(
        val event: Event?,
    ) : NappletResponse

    data class CommonFailure(
        val error: String,
    ) : NappletResponse

    data class UploadInfo(
        val enabled: Boolean,
        val maxBytes: Long,
    ) : NappletResponse

    data class Paid(
        val preimage: String?,
    ) : NappletResponse

    data class Theme(
        val background: String,
        val text: String,
        val primary: String,
    ) : NappletResponse

    data class NotifyCreated(
        val id: String,
    ) : NappletResponse

    data class NotifyListed(
        val notifications: List<NappletNotification>,
    ) : NappletResponse

    data object Done : NappletResponse

    data class Denied(
        val capability: NappletCapability,
        val reason: String,
    ) : NappletResponse

    data class Unsupported(
        val operation: String,
    ) : NappletResponse

    data class Failed(
        val reason: String,
    ) : NappletResponse

    /**
     * `FsRoot` and `FsEntry` are plain values embedded in `FsInfoResult`, `FsPicked` and
     * `FsMetadata` rather than responses of their own.
     */
    data class FsRoot(
        val path: String,
        val name: String,
        val permissions: List<String>,
    )

    data class FsEntry(
        val path: String,
        val name: String,
        val permissions: List<String>,
        val size: Long? = null,
        val kind: String = "file",
    )

    /**
     * Being a `NappletResponse` as well, this lets callers match all filesystem results as one
     * branch or each one separately.
     */
    sealed interface Fs : NappletResponse

    data class FsInfoResult(
        val roots: List<FsRoot>,
        val maxReadBytes: Int,
        val maxWriteBytes: Int,
    ) : Fs

    data class FsPicked(
        val entries: List<FsEntry>,
    ) : Fs

    data class FsMetadata(
        val entry: FsEntry,
    ) : Fs

    data class FsReadResult(
        val bytes: ByteArray,
        val offset: Long,
        val eof: Boolean,
        val size: Long? = null,
    ) : Fs {
        /**
         * Content equality replaces reference equality for `bytes`. Here `size` is compared with
         * `==`, so two null sizes count as equal.
         */
        override fun equals(other: Any?): Boolean =
            other is FsReadResult &&
                offset == other.offset &&
                eof == other.eof &&
                size == other.size &&
                bytes.contentEquals(other.bytes)

        /**
         * This combines the same four fields `equals` uses, each step multiplying by 31. A null
         * `size` contributes 0, which keeps the hash consistent with the null-safe equality above.
         */
        override fun hashCode(): Int {
            var result = offset.hashCode()
            result = 31 * result + eof.hashCode()
            result = 31 * result + (size?.hashCode() ?: 0)
            result = 31 * result + bytes.contentHashCode()
            return result
        }
    }

    data class FsWritten(
        val bytesWritten: Int,
        val size: Long? = null,
    ) : Fs

    data class FsFailure(
        val error: String,
    ) : Fs
}
