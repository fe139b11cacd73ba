/*
 * Turns text into a NIP-19 entity. A regex finds the bech32 part after an optional `nostr:`
 * prefix, Bech32 checks it, and the prefix chooses which entity parser reads the bytes.
 */
package com.bririria.quartz.nip19Bech32

import com.bririria.quartz.nip19Bech32.entities.Entity
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip19Bech32.entities.NEmbed
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NNote
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip19Bech32.entities.NSec

/**
 * Reads NIP-19 strings, bare or as `nostr:` URIs (NIP-21).
 */
object Nip19Parser {
    /** A decoded string: the [entity], the bech32 text it came from, and any text after it. */
    class ParseReturn(
        val entity: Entity,
        val nip19raw: String,
        val additionalChars: String? = null,
    )

    private val pattern = Regex("^(?:nostr:)?((?:npub|nsec|note|nprofile|nevent|naddr|nembed)1[qpzry9x8gf2tvdw0s3jn54khce6mua7l]+)(.*)$", RegexOption.IGNORE_CASE)

    /** Decodes [uri]; anything that is not a valid NIP-19 string gives null. */
    fun uriToRoute(uri: String?): ParseReturn? {
        /**
         * IGNORE_CASE lets `NPUB1…` match; Bech32.decode lowercases it and rejects only mixed
         * case. The charset run is greedy, so charset letters directly after the string join it
         * and fail its checksum, while other characters land in additionalChars.
         */
        val match = pattern.find(uri?.trim() ?: return null) ?: return null
        val bech = match.groupValues[1]
        val entity =
            try {
                // Bech32 failures throw IllegalArgumentException and become null here, as does an
                // entity parser that returns null.
                parse(bech)
            } catch (e: IllegalArgumentException) {
                null
            } ?: return null
        return ParseReturn(entity, bech, match.groupValues[2].ifEmpty { null })
    }

    private fun parse(bech: String): Entity? {
        val (hrp, bytes) = Bech32.decode(bech)
        return when (hrp) {
            "npub" -> NPub.parse(bytes)
            "nsec" -> NSec.parse(bytes)
            "note" -> NNote.parse(bytes)
            "nprofile" -> NProfile.parse(bytes)
            "nevent" -> NEvent.parse(bytes)
            "naddr" -> NAddress.parse(bytes)
            "nembed" -> NEmbed.parse(bytes)
            else -> null
        }
    }
}
