package com.bririria.amethyst.commons.napplet.protocol

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.fs.NappletFsPickOptions
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * One parsed inbound napplet request: narrow, transport-free and `equals`-comparable.
 *
 * Each entry declares the [NappletCapability] it needs, whether a successful execution
 * [signsAsUser], and whether the host [asksConsent] before running it.
 */
sealed interface NappletRequest {
    /**
     * The host checks each request against this capability. Several requests that differ in
     * behaviour share one capability.
     */
    val capability: NappletCapability

    /** True iff a successful execution signs with the user's key. */
    val signsAsUser: Boolean get() = false

    /** True iff the host must obtain user consent before executing this request. */
    val asksConsent: Boolean get() = true

    /** Resolve the signer's public key. */
    data object GetPublicKey : NappletRequest {
        override val capability = NappletCapability.IDENTITY
    }

    /** A generic identity read: [method] names the call and [argument] carries its optional input. */
    data class IdentityRead(
        val method: String,
        val argument: String? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.IDENTITY
    }

    /** Resolve the active theme. */
    data object ThemeGet : NappletRequest {
        override val capability = NappletCapability.THEME
    }

    /**
     * Build, sign (as the user) and broadcast an event of [kind] with [tags] and [content]. [via] is
     * the capability the request is checked against.
     */
    data class Publish(
        val kind: Int,
        val tags: Array<Array<String>>,
        val content: String,
        val via: NappletCapability = NappletCapability.RELAY,
    ) : NappletRequest {
        /**
         * The request is checked against [via], not a fixed capability. The same event build can
         * therefore be gated by RELAY or by another capability.
         */
        override val capability = via
        override val signsAsUser = true

        /**
         * Arrays compare by identity, so the generated data-class equality would fail for two
         * requests with the same tags. Rows are compared element by element instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Publish) return false
            return kind == other.kind &&
                via == other.via &&
                content == other.content &&
                tags.contentDeepEquals(other.tags)
        }

        /**
         * Tag rows are hashed and then summed, so swapping two rows keeps the hash but breaks
         * equality. Equal requests still hash alike. `via` is left out of the hash, which is
         * allowed because equal requests always share it.
         */
        override fun hashCode(): Int {
            var result = kind
            result = 31 * result + content.hashCode()
            // For example, tags [["p","a"],["e","b"]] and [["e","b"],["p","a"]] give the same sum.
            // An overflowing sum wraps, as Int arithmetic does.
            result = 31 * result + tags.sumOf { it.contentHashCode() }
            return result
        }

        /**
         * Spelled out so the log shows the tag values rather than array identities.
         */
        override fun toString() = "Publish(kind=$kind, tags=${tags.contentToString()}, content=$content, via=$via)"
    }

    /** Sign an event as the user without broadcasting it. */
    data class SignEvent(
        val kind: Int,
        val tags: Array<Array<String>>,
        val content: String,
        val createdAt: Long,
    ) : NappletRequest {
        override val capability = NappletCapability.SIGNER
        override val signsAsUser = true

        /**
         * This needs the same content-based comparison as Publish. Here createdAt is part of
         * equality, so two signings at different times never compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SignEvent) return false
            return kind == other.kind &&
                createdAt == other.createdAt &&
                content == other.content &&
                tags.contentDeepEquals(other.tags)
        }

        override fun hashCode(): Int {
            var result = kind
            result = 31 * result + createdAt.hashCode()
            result = 31 * result + content.hashCode()
            result = 31 * result + tags.sumOf { it.contentHashCode() }
            return result
        }

        override fun toString() = "SignEvent(kind=$kind, tags=${tags.contentToString()}, content=$content, createdAt=$createdAt)"
    }

    /** Encrypt the content to [recipient] with [encryption], then sign (as the user) and broadcast the event. */
    data class PublishEncrypted(
        val kind: Int,
        val tags: Array<Array<String>>,
        val content: String,
        val recipient: String,
        val encryption: String,
    ) : NappletRequest {
        /**
         * Checked against RELAY, not SIGNER, even though the host encrypts and signs for it.
         */
        override val capability = NappletCapability.RELAY
        override val signsAsUser = true

        /**
         * Content-based, like Publish. Both recipient and scheme must match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PublishEncrypted) return false
            return kind == other.kind &&
                content == other.content &&
                recipient == other.recipient &&
                encryption == other.encryption &&
                tags.contentDeepEquals(other.tags)
        }

        override fun hashCode(): Int {
            var result = kind
            result = 31 * result + content.hashCode()
            result = 31 * result + recipient.hashCode()
            result = 31 * result + encryption.hashCode()
            result = 31 * result + tags.sumOf { it.contentHashCode() }
            return result
        }

        override fun toString() =
            "PublishEncrypted(kind=$kind, tags=${tags.contentToString()}, content=$content, " +
                "recipient=$recipient, encryption=$encryption)"
    }

    /** NIP-44 encrypt [plaintext] for [peer]. */
    data class Nip44Encrypt(
        val peer: String,
        val plaintext: String,
    ) : NappletRequest {
        /**
         * Encryption is gated by SIGNER, not by a separate capability.
         */
        override val capability = NappletCapability.SIGNER
    }

    /** NIP-44 decrypt [ciphertext] from [peer]. */
    data class Nip44Decrypt(
        val peer: String,
        val ciphertext: String,
    ) : NappletRequest {
        override val capability = NappletCapability.SIGNER
    }

    /** One-shot read for the supplied [filters]. */
    data class QueryEvents(
        val filters: List<Filter>,
    ) : NappletRequest {
        override val capability = NappletCapability.RELAY
    }

    /** Open a live subscription for the supplied [filters]. */
    data class Subscribe(
        val filters: List<Filter>,
    ) : NappletRequest {
        override val capability = NappletCapability.RELAY
    }

    /** Outbox read: resolve the event [eventId]. */
    data class OutboxGetEvent(
        val eventId: String,
        val author: String? = null,
        val relays: List<String> = emptyList(),
        val timeoutMs: Long? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    /** Outbox read: run [filters]. */
    data class OutboxQuery(
        val filters: List<Filter>,
        val authors: List<String> = emptyList(),
        val relays: List<String> = emptyList(),
        val limit: Int? = null,
        val timeoutMs: Long? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    /** Outbox read: open a live subscription for [filters]. */
    data class OutboxSubscribe(
        val filters: List<Filter>,
        val authors: List<String> = emptyList(),
        val relays: List<String> = emptyList(),
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    /**
     * Outbox write: sign the event described by [template] as the user, then send it to the outbox
     * relays (when [toOutbox]), the inbox relays of each pubkey in [toInboxes], and any explicit [relays].
     */
    data class OutboxPublish(
        val template: Publish,
        val toOutbox: Boolean = true,
        val toInboxes: List<String> = emptyList(),
        val relays: List<String> = emptyList(),
    ) : NappletRequest {
        /**
         * Gated by OUTBOX, not by the RELAY capability that [template] carries on its own. The
         * template's Publish equality lets data-class equality here compare tags by content.
         */
        override val capability = NappletCapability.OUTBOX
        override val signsAsUser = true
    }

    /** Resolve [authors]' outbox (`write = true`) or inbox (`write = false`) relays. */
    data class OutboxResolveRelays(
        val authors: List<String>,
        val write: Boolean,
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    /** Read the value stored under [key] in [scope]. */
    data class StorageGet(
        val key: String,
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** Store [value] under [key] in [scope]. */
    data class StorageSet(
        val key: String,
        val value: String,
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** Delete the value stored under [key] in [scope]. */
    data class StorageRemove(
        val key: String,
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** List the keys stored in [scope]. */
    data class StorageKeys(
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** Show a notification with [title] and [body]. */
    data class NotifyCreate(
        val title: String,
        val body: String,
    ) : NappletRequest {
        override val capability = NappletCapability.NOTIFY
    }

    /** List the notifications. */
    data object NotifyList : NappletRequest {
        override val capability = NappletCapability.NOTIFY
    }

    /** Dismiss the notification with [id]. */
    data class NotifyDismiss(
        val id: String,
    ) : NappletRequest {
        override val capability = NappletCapability.NOTIFY
    }

    /** Register the action [actionId] with [label] and an optional key [binding]. */
    data class RegisterAction(
        val actionId: String,
        val label: String,
        val binding: String? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.KEYS
        /**
         * Registering a key action skips consent, and so does removing one.
         */
        override val asksConsent = false
    }

    /** Remove the action [actionId]. */
    data class UnregisterAction(
        val actionId: String,
    ) : NappletRequest {
        override val capability = NappletCapability.KEYS
        override val asksConsent = false
    }

    /** Pay [invoice] with the user's wallet. */
    data class PayInvoice(
        val invoice: String,
    ) : NappletRequest {
        override val capability = NappletCapability.VALUE
    }

    /** Fetch the raw bytes at [url]. */
    data class ResourceBytes(
        val url: String,
    ) : NappletRequest {
        override val capability = NappletCapability.RESOURCE
    }

    /** Report the resource information. */
    data object ResourceInfo : NappletRequest {
        override val capability = NappletCapability.RESOURCE
    }

    /** Fetch the bytes at each URL in [urls]. */
    data class ResourceBytesMany(
        val urls: List<String>,
    ) : NappletRequest {
        override val capability = NappletCapability.RESOURCE
    }

    /** Upload the blob [bytes] of [contentType], optionally named [filename] and sent to [rail]. */
    data class UploadBlob(
        val bytes: ByteArray,
        val contentType: String,
        val filename: String? = null,
        val rail: String? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.UPLOAD

        /**
         * Blob bytes are compared by content, so two uploads of the same bytes in separate arrays
         * compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UploadBlob) return false
            return contentType == other.contentType &&
                filename == other.filename &&
                rail == other.rail &&
                bytes.contentEquals(other.bytes)
        }

        override fun hashCode(): Int {
            var result = contentType.hashCode()
            result = 31 * result + (filename?.hashCode() ?: 0)
            result = 31 * result + (rail?.hashCode() ?: 0)
            result = 31 * result + bytes.contentHashCode()
            return result
        }

        /**
         * contentToString writes out every byte value, so this string grows with the blob.
         */
        override fun toString() =
            "UploadBlob(bytes=${bytes.contentToString()}, contentType=$contentType, filename=$filename, rail=$rail)"
    }

    /** Report the upload configuration. */
    data object UploadInfo : NappletRequest {
        override val capability = NappletCapability.UPLOAD
        /**
         * Written as a getter that defers to the interface default, which is false. Upload
         * metadata reads never count as signing.
         */
        override val signsAsUser get() = super.signsAsUser
        /**
         * Info and status reads skip consent; only UploadBlob asks.
         */
        override val asksConsent get() = false
    }

    /** Report the state of the upload [uploadId]. */
    data class UploadStatus(
        val uploadId: String,
    ) : NappletRequest {
        override val capability = NappletCapability.UPLOAD
        override val signsAsUser get() = super.signsAsUser
        override val asksConsent get() = false
    }

    /** Requests under the common capability. */
    sealed interface Common : NappletRequest {
        /**
         * A getter on the sub-interface, so every Common request reports COMMON unless it
         * overrides this itself.
         */
        override val capability get() = NappletCapability.COMMON
    }

    /**
     * Build a NIP-19 identifier from flat fields; [type] selects which fields are used.
     */
    data class CommonEncodeNip19(
        val type: String,
        val hex: String? = null,
        val pubkey: String? = null,
        val eventId: String? = null,
        val identifier: String? = null,
        val kind: Int? = null,
        val author: String? = null,
        val relay: String? = null,
        val relays: List<String> = emptyList(),
    ) : Common {
        /**
         * Encoding only reformats the given fields, so it runs without consent.
         */
        override val asksConsent = false
    }

    /** Parse the NIP-19 identifier [value]. */
    data class CommonDecodeNip19(
        val value: String,
    ) : Common {
        /**
         * Decoding runs without consent, as encoding does. Every other Common request keeps the
         * default and asks.
         */
        override val asksConsent = false
    }

    /** Resolve the profile of [target]. */
    data class CommonGetProfile(
        val target: String,
    ) : Common

    /** Read the user's follow list. */
    data object CommonFollows : Common

    /** Common requests that act on the user's behalf. */
    sealed interface CommonAction : Common

    /** Add ([follow] = true) or remove the [pubkeys] on the user's follow list. */
    data class CommonFollow(
        val pubkeys: List<String>,
        val follow: Boolean,
    ) : CommonAction

    /** React to [targetEventId] with [reaction]; [customEmojiHref] is the optional custom emoji image URL. */
    data class CommonReact(
        val targetEventId: String,
        val reaction: String,
        val customEmojiHref: String? = null,
    ) : CommonAction

    /** Report an event ([eventId]) and/or profile ([pubkey]) at [relay] with [reason] and [text]. */
    data class CommonReport(
        val eventId: String?,
        val pubkey: String?,
        val relay: String?,
        val reason: String,
        val text: String,
    ) : CommonAction

    /** File system requests; only pick ops ask for consent. */
    sealed interface Fs : NappletRequest {
        /**
         * Every Fs request reports FS through this getter; none of the shown subtypes overrides
         * it.
         */
        override val capability get() = NappletCapability.FS
        val picks: Boolean get() = false
        /**
         * A getter, not a stored value, so an override of [picks] in a subtype flows through here.
         * Only FsPick sets it, so FsPick is the only Fs request that asks for consent.
         */
        override val asksConsent get() = picks
    }

    /** The pick ops; [wire] is the op name. */
    enum class FsPickKind(
        val wire: String,
    ) {
        /**
         * The wire strings are the op names. Renaming an entry is harmless, but changing a string
         * changes which op it stands for.
         */
        FILE("pickFile"),
        FILES("pickFiles"),
        DIRECTORY("pickDirectory"),
        SAVE_FILE("pickSaveFile"),
    }

    /** Report the file system information. */
    data object FsInfo : Fs

    /** A user pick op of [kind] with the given [options]. */
    data class FsPick(
        val kind: FsPickKind,
        val options: NappletFsPickOptions = NappletFsPickOptions(),
    ) : Fs {
        /**
         * This flips [asksConsent] to true for every pick kind, including SAVE_FILE.
         */
        override val picks = true
    }

    /** Report the status of [path]. */
    data class FsStat(
        val path: String,
    ) : Fs

    /** List the children under [path]. */
    data class FsList(
        val path: String,
    ) : Fs

    /** Read the file at [path], optionally from [offset] for [length] bytes. */
    data class FsRead(
        val path: String,
        val offset: Long? = null,
        val length: Long? = null,
    ) : Fs

    /** Write [data] to [path] with the optional [mode], [offset] and preconditions. */
    data class FsWrite(
        val path: String,
        val data: String,
        val mode: String? = null,
        val offset: Long? = null,
        val ifRevision: String? = null,
        val ifAbsent: Boolean? = null,
    ) : Fs

    /** Create the directory [path]. */
    data class FsMkdir(
        val path: String,
    ) : Fs

    /** Remove [path]. */
    data class FsRemove(
        val path: String,
    ) : Fs

    /** Move [fromPath] to [toPath]. */
    data class FsMove(
        val fromPath: String,
        val toPath: String,
    ) : Fs

    /** Watch [path] for changes. */
    data class FsWatch(
        val path: String,
    ) : Fs

    /** Cancel the watch [watchId]. */
    data class FsUnwatch(
        val watchId: String,
    ) : Fs
}
