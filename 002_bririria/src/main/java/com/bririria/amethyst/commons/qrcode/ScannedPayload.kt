package com.bririria.amethyst.commons.qrcode

import com.bririria.quartz.nip19Bech32.entities.Entity
import com.bririria.quartz.nip19Bech32.entities.NSec

/**
 * Result of interpreting a string scanned from a QR code.
 *
 * Modeled as a sealed hierarchy so callers can `when`-exhaustively handle every shape.
 */
sealed interface ScannedPayload {
    /** Original input. */
    val raw: String

    /** Plain bech32 entity. */
    data class Nostr(
        override val raw: String,
        val entity: Entity,
    ) : ScannedPayload {
        /** True only for `nsec`. */
        override val containsSecret: Boolean get() = entity is NSec
    }

    /** Remote-signer connect request. The wrapped [raw] is the connection URI. */
    data class NostrConnect(
        override val raw: String,
    ) : ScannedPayload {
        /**
         * Always true without looking inside raw, unlike Nostr, which flags only nsec.
         */
        override val containsSecret: Boolean get() = true
    }

    /** Remote-signer bunker descriptor. */
    data class Bunker(
        override val raw: String,
    ) : ScannedPayload {
        override val containsSecret: Boolean get() = true
    }

    /** Nostr Wallet Connect URI. */
    data class WalletConnect(
        override val raw: String,
    ) : ScannedPayload {
        /**
         * Every wallet connect URI is flagged, whatever it contains.
         */
        override val containsSecret: Boolean get() = true
    }

    /** Lightning payment request. */
    data class Lightning(
        override val raw: String,
    ) : ScannedPayload

    /** Cashu token. */
    data class Cashu(
        override val raw: String,
    ) : ScannedPayload {
        /**
         * Any Cashu token is flagged; its contents are never checked.
         */
        override val containsSecret: Boolean get() = true
    }

    /** Web URL; [url] is the address to open. */
    data class Web(
        override val raw: String,
        val url: String,
    ) : ScannedPayload

    /** Bare hex key, together with its `npub` encoding. */
    data class HexKey(
        override val raw: String,
        val npub: String,
    ) : ScannedPayload {
        /**
         * The same hex string could be a public or a private key, so it is always flagged as
         * secret even though an npub comes with it.
         */
        override val containsSecret: Boolean get() = true
    }

    /** Raw private key. */
    data class PrivateKey(
        override val raw: String,
    ) : ScannedPayload {
        override val containsSecret: Boolean get() = true
    }

    /** Nothing we recognized. Carries the raw input. */
    data class Unknown(
        override val raw: String,
    ) : ScannedPayload

    /** True when the payload carries secret material such as a private key, signer URI, wallet secret or token. */
    val containsSecret: Boolean get() = false
}
