package com.bririria.amethyst.commons.napplet.protocol

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.fs.NappletFsPickOptions
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * A host-bound request from the napplet.
 * [capability] is the gate the host checks before acting on it.
 */
sealed interface NappletRequest {
    /** The capability the host must hold to act on this request. */
    val capability: NappletCapability

    /** Whether this request signs an event as the user (`Publish` / `SignEvent` /
     *  `PublishEncrypted` / `OutboxPublish`). Defaults to false. */
    val signsAsUser: Boolean get() = false

    /** Whether the host must obtain consent before running this. Defaults to true; requests
     *  that need no per-call consent opt out. */
    val asksConsent: Boolean get() = true

    // ── signer ──────────────────────────────────────────────────────────────────

    data object GetPublicKey : NappletRequest {
        /**
         * Uses the default asksConsent of true, so even a public key read goes through consent.
         */
        override val capability = NappletCapability.IDENTITY
    }

    /**
     * An identity read.
     *
     * [method] is the requested read method; [argument] is its single argument (`null` when the
     * method takes none).
     */
    data class IdentityRead(
        val method: String,
        val argument: String? = null,
    ) : NappletRequest {
        /**
         * Shares the IDENTITY gate with GetPublicKey; [method] is not checked here.
         */
        override val capability = NappletCapability.IDENTITY
    }

    data class SignEvent(
        val kind: Int,
        val tags: Array<Array<String>>,
        val content: String,
        val createdAt: Long,
    ) : NappletRequest {
        override val capability = NappletCapability.SIGNER
        /**
         * Unlike Publish, the caller fixes [createdAt], so two otherwise identical requests with
         * different timestamps are not equal.
         */
        override val signsAsUser = true

        // Tags are compared by content, tag by tag.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SignEvent) return false
            // Scalar fields are compared first so that mismatches exit before the per-tag array
            // walk.
            if (kind != other.kind || createdAt != other.createdAt || content != other.content) return false
            // The size check must come before the loop, or other.tags[i] could index past the end
            // of a shorter array.
            if (tags.size != other.tags.size) return false
            for (i in tags.indices) {
                // The default data-class equals would compare the inner arrays by identity.
                // contentEquals compares each tag's strings in order instead.
                if (!tags[i].contentEquals(other.tags[i])) return false
            }
            return true
        }

        override fun hashCode(): Int {
            var result = kind
            result = 31 * result + createdAt.hashCode()
            result = 31 * result + content.hashCode()
            // The tag sum ignores tag order, so [[a],[b]] and [[b],[a]] hash the same even though
            // equals compares tags by position. That is allowed, because equal requests still
            // always get equal hashes. Int overflow in the sum and in the 31 * steps wraps
            // silently, which is fine for a hash.
            result = 31 * result + tags.sumOf { it.contentHashCode() }
            return result
        }
    }

    data object ThemeGet : NappletRequest {
        override val capability = NappletCapability.THEME
    }

    data class Publish(
        val kind: Int,
        val tags: Array<Array<String>>,
        val content: String,
        /** Which capability the napplet claimed. */
        val via: NappletCapability = NappletCapability.RELAY,
    ) : NappletRequest {
        /**
         * The gate is whatever capability the napplet claimed, not a fixed one. The same event can
         * therefore be checked against RELAY or another capability depending on [via].
         */
        override val capability = via
        override val signsAsUser = true

        // Tags are compared by content, tag by tag.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Publish) return false
            if (via != other.via) return false
            if (kind != other.kind) return false
            if (content != other.content) return false
            if (tags.size != other.tags.size) return false
            for (i in tags.indices) {
                if (!tags[i].contentEquals(other.tags[i])) return false
            }
            return true
        }

        /**
         * Leaves out [via] even though equals checks it, so requests that differ only in [via]
         * share a hash. The contract still holds, because equal requests always hash alike.
         */
        override fun hashCode(): Int {
            var result = kind
            result = 31 * result + content.hashCode()
            // Same order-insensitive tag sum as SignEvent: reordered tags collide in the hash but
            // are not equal.
            result = 31 * result + tags.sumOf { it.contentHashCode() }
            return result
        }
    }

    /** An encrypted event send to [recipient]. */
    data class PublishEncrypted(
        val kind: Int,
        val tags: Array<Array<String>>,
        val content: String,
        /** The recipient (peer) pubkey. */
        val recipient: String,
        /** The requested encryption scheme. */
        val encryption: String,
    ) : NappletRequest {
        /**
         * The default signsAsUser of false is overridden, because the event is signed before it is
         * sent.
         */
        override val capability = NappletCapability.RELAY
        /**
         * Gated by RELAY regardless of [encryption] or [recipient]. There is no [via] override
         * here.
         */
        override val signsAsUser = true

        // Tags are compared by content, tag by tag.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PublishEncrypted) return false
            if (kind != other.kind) return false
            if (content != other.content) return false
            if (recipient != other.recipient) return false
            if (encryption != other.encryption) return false
            if (tags.size != other.tags.size) return false
            for (i in tags.indices) {
                if (!tags[i].contentEquals(other.tags[i])) return false
            }
            return true
        }

        override fun hashCode(): Int {
            var result = kind
            result = 31 * result + content.hashCode()
            result = 31 * result + recipient.hashCode()
            result = 31 * result + encryption.hashCode()
            result = 31 * result + tags.sumOf { it.contentHashCode() }
            return result
        }
    }

    data class Nip44Encrypt(
        val peer: String,
        val plaintext: String,
    ) : NappletRequest {
        /**
         * Gated by SIGNER but does not set signsAsUser, because it encrypts rather than signs an
         * event.
         */
        override val capability = NappletCapability.SIGNER
    }

    data class Nip44Decrypt(
        val peer: String,
        val ciphertext: String,
    ) : NappletRequest {
        /**
         * Same gate as Nip44Encrypt; decryption is not counted as signing as the user.
         */
        override val capability = NappletCapability.SIGNER
    }

    data class QueryEvents(
        val filters: List<Filter>,
    ) : NappletRequest {
        /**
         * Both one-shot queries and live subscriptions share the RELAY gate.
         */
        override val capability = NappletCapability.RELAY
    }

    data class Subscribe(
        val filters: List<Filter>,
    ) : NappletRequest {
        override val capability = NappletCapability.RELAY
    }

    /** Resolves one event by id (gated `outbox`). */
    data class OutboxGetEvent(
        val eventId: String,
        val author: String? = null,
        val relays: List<String> = emptyList(),
        val timeoutMs: Long? = null,
    ) : NappletRequest {
        /**
         * All outbox requests share the single OUTBOX gate, whether they read or publish.
         */
        override val capability = NappletCapability.OUTBOX
    }

    /** An outbox query by [filters], optionally narrowed by [authors] and [relays] (gated `outbox`). */
    data class OutboxQuery(
        val filters: List<Filter>,
        val authors: List<String> = emptyList(),
        val relays: List<String> = emptyList(),
        val limit: Int? = null,
        val timeoutMs: Long? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    /** An outbox live subscription (gated `outbox`). */
    data class OutboxSubscribe(
        val filters: List<Filter>,
        val authors: List<String> = emptyList(),
        val relays: List<String> = emptyList(),
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    /**
     * An outbox publish (gated `outbox`) of the unsigned [template], signed as the user.
     * [toOutbox] defaults to true; [toInboxes] and [relays] add further destinations.
     */
    data class OutboxPublish(
        val template: Publish,
        val toOutbox: Boolean = true,
        val toInboxes: List<String> = emptyList(),
        val relays: List<String> = emptyList(),
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
        /**
         * The gate is OUTBOX, not the capability of [template]'s own [via]. The template's signing
         * still counts as signing as the user.
         */
        override val signsAsUser = true
    }

    data class OutboxResolveRelays(
        val authors: List<String>,
        val write: Boolean,
    ) : NappletRequest {
        override val capability = NappletCapability.OUTBOX
    }

    // ── persistence ────────────────────────────────────────────────────────────────

    /** Read a key from the napplet's KV store. [scope] selects the store. */
    data class StorageGet(
        val key: String,
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** Write a key to the napplet's KV store. [scope] selects the store. */
    data class StorageSet(
        val key: String,
        val value: String,
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** Remove a key from the napplet's KV store. [scope] selects the store. */
    data class StorageRemove(
        val key: String,
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    /** List the keys in the napplet's KV store. [scope] selects the store. */
    data class StorageKeys(
        val scope: NappletStorageScope = NappletStorageScope.SHARED,
    ) : NappletRequest {
        override val capability = NappletCapability.STORAGE
    }

    // ── notify ──────────────────────────────────────────────────────

    /** Create an app notification with [title] and [body]. */
    data class NotifyCreate(
        val title: String,
        val body: String,
    ) : NappletRequest {
        override val capability = NappletCapability.NOTIFY
    }

    /** List the current app notifications. */
    data object NotifyList : NappletRequest {
        override val capability = NappletCapability.NOTIFY
    }

    /** Dismiss an app notification by [id]. */
    data class NotifyDismiss(
        val id: String,
    ) : NappletRequest {
        override val capability = NappletCapability.NOTIFY
    }

    // ── keys ────────────────────────────────────────────────────────

    /** Register a shortcut/menu action. Needs no per-call consent. */
    data class RegisterAction(
        val actionId: String,
        val label: String,
        val binding: String? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.KEYS
        /**
         * Registering an action skips per-call consent but is still gated by KEYS.
         */
        override val asksConsent = false
    }

    /** Unregister a previously registered action. Needs no per-call consent. */
    data class UnregisterAction(
        val actionId: String,
    ) : NappletRequest {
        override val capability = NappletCapability.KEYS
        /**
         * Like registration, unregistering is gated by KEYS and asks no per-call consent.
         */
        override val asksConsent = false
    }

    // ── value ──────────────────────────────────────────────────────

    /** Pay a Lightning [invoice] from the user's wallet. */
    data class PayInvoice(
        val invoice: String,
    ) : NappletRequest {
        /**
         * Keeps the default consent, so each payment needs its own consent.
         */
        override val capability = NappletCapability.VALUE
    }

    // ── resource ──

    /** Fetch the bytes at [url]. */
    data class ResourceBytes(
        val url: String,
    ) : NappletRequest {
        /**
         * Each fetch keeps the default consent; ResourceBytesMany asks once for all its [urls].
         */
        override val capability = NappletCapability.RESOURCE
    }

    /** Probe what resource retrieval the host can offer. */
    data object ResourceInfo : NappletRequest {
        override val capability = NappletCapability.RESOURCE
    }

    /** Fetch the bytes for several [urls] in one call. */
    data class ResourceBytesMany(
        val urls: List<String>,
    ) : NappletRequest {
        override val capability = NappletCapability.RESOURCE
    }

    // ── upload ──

    /**
     * Upload [bytes] of [contentType], with an optional [filename]; [rail] optionally selects the
     * upload transport.
     */
    data class UploadBlob(
        val bytes: ByteArray,
        val contentType: String,
        val filename: String? = null,
        val rail: String? = null,
    ) : NappletRequest {
        override val capability = NappletCapability.UPLOAD

        // Compares [bytes] by content; the data-class default would compare the array by identity.
        override fun equals(other: Any?): Boolean =
            other is UploadBlob &&
                contentType == other.contentType &&
                filename == other.filename &&
                rail == other.rail &&
                bytes.contentEquals(other.bytes)

        /**
         * Must cover the same fields as equals, with [bytes] by content. Otherwise two equal
         * uploads could hash differently.
         */
        override fun hashCode(): Int {
            var result = contentType.hashCode()
            result = 31 * result + (filename?.hashCode() ?: 0)
            result = 31 * result + (rail?.hashCode() ?: 0)
            result = 31 * result + bytes.contentHashCode()
            return result
        }
    }

    /** Probe the upload transport. Needs no per-call consent. */
    data object UploadInfo : NappletRequest {
        override val capability = NappletCapability.UPLOAD
        /**
         * Probing the transport asks no consent; it is still gated by UPLOAD.
         */
        override val asksConsent = false
    }

    /** Look up the status of a previously issued [uploadId]. Needs no per-call consent. */
    data class UploadStatus(
        val uploadId: String,
    ) : NappletRequest {
        override val capability = NappletCapability.UPLOAD
        /**
         * Status lookups ask no consent but still need UPLOAD.
         */
        override val asksConsent = false
    }

    // ── common ──────────────────────────────────────────

    /** Common-ground capability marker. */
    sealed interface Common : NappletRequest {
        /**
         * A getter rather than a stored override, so every Common and CommonAction subtype
         * inherits COMMON without declaring it.
         */
        override val capability: NappletCapability get() = NappletCapability.COMMON
    }

    /** Bech32-encode a NIP-19 entity. [type] selects which fields are used; the remaining
     *  fields are `null` when unused. Needs no per-call consent. */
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
         * Encoding only transforms the given fields, so it opts out of per-call consent while
         * keeping the COMMON gate.
         */
        override val asksConsent = false
    }

    /** Bech32-decode a NIP-19 identifier. Needs no per-call consent. */
    data class CommonDecodeNip19(
        val value: String,
    ) : Common {
        /**
         * Decoding opts out of per-call consent, like encoding.
         */
        override val asksConsent = false
    }

    /** Resolve [target] to a profile. */
    data class CommonGetProfile(
        val target: String,
    ) : Common

    /** The signed-in user's followed pubkeys. */
    data object CommonFollows : Common

    /** Common-ground social mutation (follow / react / report). */
    sealed interface CommonAction : Common

    /** Follow ([follow] = `true`) or unfollow ([follow] = `false`) each pubkey in [pubkeys]. */
    data class CommonFollow(
        val pubkeys: List<String>,
        val follow: Boolean,
    ) : CommonAction

    /** A reaction to [targetEventId]; [customEmojiHref] is set for a custom emoji [reaction]. */
    data class CommonReact(
        val targetEventId: String,
        val reaction: String,
        val customEmojiHref: String? = null,
    ) : CommonAction

    /** A report on [eventId] and/or [pubkey], typed [reason], with free-text [text]. */
    data class CommonReport(
        val eventId: String?,
        val pubkey: String?,
        val relay: String?,
        val reason: String,
        val text: String,
    ) : CommonAction

    // ── fs ─────────────────────────────

    /** Capability marker for fs requests. Only `pick*` calls ask for per-call consent. */
    sealed interface Fs : NappletRequest {
        override val capability: NappletCapability get() = NappletCapability.FS

        /** Whether this is a `pick*` call. */
        val picks: Boolean get() = false

        /**
         * Subtypes override [picks], not this property. Consent then follows the pick flag: FsPick
         * asks every time, and every other Fs request asks never.
         */
        override val asksConsent: Boolean get() = picks
    }

    /** The four `fs.pick*` verbs; [wire] is the verb's wire name. */
    enum class FsPickKind(
        val wire: String,
    ) {
        /**
         * The wire names are the strings matched on the protocol side, so renaming an entry
         * changes nothing on the wire, but editing a string does.
         */
        FILE("pickFile"),
        FILES("pickFiles"),
        DIRECTORY("pickDirectory"),
        SAVE_FILE("pickSaveFile"),
    }

    /** File-system info request. */
    data object FsInfo : Fs

    /** Host-native picker; [kind] selects the picker verb. Asks for consent on every call. */
    data class FsPick(
        val kind: FsPickKind,
        val options: NappletFsPickOptions = NappletFsPickOptions(),
    ) : Fs {
        /**
         * Flipping this is the only thing that makes an Fs request ask for consent.
         */
        override val picks: Boolean get() = true
    }

    /** Stat [path]. */
    data class FsStat(
        val path: String,
    ) : Fs

    /** Read [path], optionally from [offset] for [length]. */
    data class FsRead(
        val path: String,
        val offset: Long? = null,
        val length: Long? = null,
    ) : Fs

    /** Write [data] to [path]; [mode], [offset], [ifRevision] and [ifAbsent] are optional
     *  write options. */
    data class FsWrite(
        val path: String,
        val data: String,
        val mode: String? = null,
        val offset: Long? = null,
        val ifRevision: String? = null,
        val ifAbsent: Boolean? = null,
    ) : Fs

    /** List the children of [path]. */
    data class FsList(
        val path: String,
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

    /** Stop the watch [watchId]. */
    data class FsUnwatch(
        val watchId: String,
    ) : Fs
}
