/*
 * Gives each NIP-19 string kind a data class with parse, from decoded bytes, and create, to a
 * bech32 string. The bare kinds hold raw 32-byte values. nprofile, nevent and naddr are TLV
 * records, read by type with Tlv.first and Tlv.all; unparsable relays are dropped and a missing
 * required field gives null. nembed holds event JSON.
 */
package com.bririria.quartz.nip19Bech32.entities

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.Bech32
import com.bririria.quartz.nip19Bech32.tlv.Tlv

/** What a NIP-19 bech32 string points at. */
sealed interface Entity

/**
 * Every RELAY entry is read as text and normalized. Entries that fail are dropped silently, so the
 * result may be empty.
 */
private fun Tlv.relays(): List<NormalizedRelayUrl> = all(Tlv.RELAY).mapNotNull { RelayUrlNormalizer.normalizeOrNull(it.decodeToString()) }

/**
 * Adds one RELAY entry per relay, in list order, each holding its normalized URL text.
 */
private fun Tlv.Builder.relays(relays: List<NormalizedRelayUrl>) = apply { relays.forEach { add(Tlv.RELAY, it.url.encodeToByteArray()) } }

/**
 * Returns null for a missing value or for any length other than 32 bytes, the size of keys and
 * ids, which is 64 hex characters.
 */
private fun key32(bytes: ByteArray?): HexKey? = bytes?.takeIf { it.size == 32 }?.toHexKey()

/** A public key: `npub1…`. */
@Immutable
data class NPub(
    val hex: HexKey,
) : Entity {
    companion object {
        fun parse(bytes: ByteArray): NPub? = key32(bytes)?.let(::NPub)

        /**
         * pubKey is turned to bytes with hexToByteArray, so it must be 32 bytes of hex for parse
         * to accept the result.
         */
        fun create(pubKey: HexKey): String = Bech32.encode("npub", pubKey.hexToByteArray())
    }
}

/** A private key: `nsec1…`. */
@Immutable
data class NSec(
    val hex: HexKey,
) : Entity {
    companion object {
        fun parse(bytes: ByteArray): NSec? = key32(bytes)?.let(::NSec)

        fun create(privKey: HexKey): String = Bech32.encode("nsec", privKey.hexToByteArray())
    }
}

/** An event id: `note1…`. */
@Immutable
data class NNote(
    val hex: HexKey,
) : Entity {
    companion object {
        fun parse(bytes: ByteArray): NNote? = key32(bytes)?.let(::NNote)

        fun create(eventId: HexKey): String = Bech32.encode("note", eventId.hexToByteArray())
    }
}

/** A public key with relays where the user publishes: `nprofile1…`. */
@Immutable
data class NProfile(
    val hex: HexKey,
    val relay: List<NormalizedRelayUrl>,
) : Entity {
    companion object {
        fun parse(bytes: ByteArray): NProfile? {
            val tlv = Tlv.parse(bytes)
            // Only the SPECIAL entry is required; without relays the profile gets an empty list.
            val hex = key32(tlv.first(Tlv.SPECIAL)) ?: return null
            return NProfile(hex, tlv.relays())
        }

        fun create(
            pubKey: HexKey,
            relays: List<NormalizedRelayUrl>,
        ): String = Bech32.encode("nprofile", Tlv.Builder().add(Tlv.SPECIAL, pubKey.hexToByteArray()).relays(relays).build())
    }
}

/** An event id with its relays, and optionally its author and kind: `nevent1…`. */
@Immutable
data class NEvent(
    val hex: HexKey,
    val relay: List<NormalizedRelayUrl>,
    val author: HexKey?,
    val kind: Int?,
) : Entity {
    companion object {
        fun parse(bytes: ByteArray): NEvent? {
            val tlv = Tlv.parse(bytes)
            val hex = key32(tlv.first(Tlv.SPECIAL)) ?: return null
            // Author and kind are optional. An author of the wrong length becomes null rather than
            // failing the parse, and a missing kind is null.
            return NEvent(hex, tlv.relays(), key32(tlv.first(Tlv.AUTHOR)), tlv.first(Tlv.KIND)?.let(Tlv::bytesToInt))
        }

        fun create(
            eventId: HexKey,
            author: HexKey?,
            kind: Int?,
            relays: List<NormalizedRelayUrl>,
        ): String {
            val tlv = Tlv.Builder().add(Tlv.SPECIAL, eventId.hexToByteArray()).relays(relays)
            author?.let { tlv.add(Tlv.AUTHOR, it.hexToByteArray()) }
            // An absent author or kind leaves out its entry, and parse reads that back as null.
            kind?.let { tlv.add(Tlv.KIND, Tlv.intToBytes(it)) }
            return Bech32.encode("nevent", tlv.build())
        }
    }
}

/** An addressable event: kind, author and `d` tag, with relays: `naddr1…`. */
@Immutable
data class NAddress(
    val kind: Int,
    val author: HexKey,
    val dTag: String,
    val relay: List<NormalizedRelayUrl>,
) : Entity {
    fun address(): Address = Address(kind, author, dTag)

    companion object {
        fun parse(bytes: ByteArray): NAddress? {
            val tlv = Tlv.parse(bytes)
            // Unlike nevent, naddr requires all three of d tag, author and kind. An empty d tag is
            // allowed, since only a missing SPECIAL entry fails.
            val dTag = tlv.first(Tlv.SPECIAL)?.decodeToString() ?: return null
            val author = key32(tlv.first(Tlv.AUTHOR)) ?: return null
            val kind = tlv.first(Tlv.KIND)?.let(Tlv::bytesToInt) ?: return null
            return NAddress(kind, author, dTag, tlv.relays())
        }

        // Entries are written as d tag, relays, author, then kind; parse looks each one up by
        // type.
        fun create(
            kind: Int,
            author: HexKey,
            dTag: String,
            relays: List<NormalizedRelayUrl>,
        ): String =
            Bech32.encode(
                "naddr",
                Tlv.Builder()
                    .add(Tlv.SPECIAL, dTag.encodeToByteArray())
                    .relays(relays)
                    .add(Tlv.AUTHOR, author.hexToByteArray())
                    .add(Tlv.KIND, Tlv.intToBytes(kind))
                    .build(),
            )
    }
}

/** A whole signed event carried in the string itself: `nembed1…` holds the event's JSON. */
@Immutable
data class NEmbed(
    val event: Event,
) : Entity {
    companion object {
        /**
         * The bytes are read as UTF-8 JSON; text that Event.fromJsonOrNull rejects gives null.
         */
        fun parse(bytes: ByteArray): NEmbed? = Event.fromJsonOrNull(bytes.decodeToString())?.let(::NEmbed)

        fun create(event: Event): String = Bech32.encode("nembed", event.toJson().encodeToByteArray())
    }
}
