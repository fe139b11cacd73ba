/*
 * Turns pasted text into an inspection of a NIP-19 value. Trimmed empty input gives Empty. A
 * 64-digit hex string is offered as both npub and note. Anything else goes through Nip19Parser:
 * its entity is broken into labelled rows, plus the other encodings of the same value. The Decoded
 * result also carries the input's prefix and flags private keys, so callers can treat them apart.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip19Bech32.entities.NEmbed
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NNote
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.utils.Hex
import kotlinx.collections.immutable.toImmutableList

/** Decodes a typed NIP-19 string (or a bare 64-character hex value) into a [Nip19Inspection]. */
object Nip19Inspector {
    fun inspect(input: String): Nip19Inspection {
        val text = input.trim()
        if (text.isEmpty()) return Nip19Inspection.Empty
        // A bare hex value could be either a public key or an event id, so both encodings are
        // offered. It is lowercased first, so an upper-case paste gives the same npub and note.
        if (text.length == 64 && Hex.isHex(text)) {
            val hex = text.lowercase()
            return Nip19Inspection.RawHex(hex, listOf(Nip19Encoding("npub", NPub.create(hex)), Nip19Encoding("note", NNote.create(hex))).toImmutableList())
        }
        // Text that is neither bare hex nor routable by uriToRoute ends here as Invalid.
        val parsed = Nip19Parser.uriToRoute(text) ?: return Nip19Inspection.Invalid
        val rows = ArrayList<Nip19Row>()
        val encodings = ArrayList<Nip19Encoding>()
        // These helpers append in call order, and the result keeps that order for rows and
        // encodings.
        fun row(field: Nip19Field, value: String) = rows.add(Nip19Row(field, value))
        fun encoding(prefix: String, value: String) = encodings.add(Nip19Encoding(prefix, value))
        when (val entity = parsed.entity) {
            is NPub -> {
                row(Nip19Field.PUBLIC_KEY, entity.hex)
                encoding("hex", entity.hex)
                encoding("npub", NPub.create(entity.hex))
                // An npub carries no relays, so its nprofile is built with an empty relay list.
                encoding("nprofile", NProfile.create(entity.hex, emptyList()))
            }
            is NSec -> {
                row(Nip19Field.PRIVATE_KEY, entity.hex)
                encoding("hex", entity.hex)
                encoding("nsec", NSec.create(entity.hex))
            }
            is NNote -> {
                row(Nip19Field.EVENT_ID, entity.hex)
                encoding("hex", entity.hex)
                encoding("note", NNote.create(entity.hex))
                // A note carries no author, kind or relays, so its nevent holds only the id.
                encoding("nevent", NEvent.create(entity.hex, null, null, emptyList()))
            }
            is NProfile -> {
                row(Nip19Field.PUBLIC_KEY, entity.hex)
                entity.relay.forEach { row(Nip19Field.RELAY, it.url) }
                encoding("hex", entity.hex)
                encoding("npub", NPub.create(entity.hex))
                // Re-encoding keeps the relay hints the input carried.
                encoding("nprofile", NProfile.create(entity.hex, entity.relay))
            }
            is NEvent -> {
                row(Nip19Field.EVENT_ID, entity.hex)
                entity.author?.let { row(Nip19Field.AUTHOR, it) }
                entity.kind?.let { row(Nip19Field.KIND, it.toString()) }
                entity.relay.forEach { row(Nip19Field.RELAY, it.url) }
                encoding("hex", entity.hex)
                encoding("note", NNote.create(entity.hex))
                // Author and kind go into the re-encoded nevent only when the input had them,
                // since both are nullable.
                encoding("nevent", NEvent.create(entity.hex, entity.author, entity.kind, entity.relay))
            }
            is NAddress -> {
                row(Nip19Field.KIND, entity.kind.toString())
                row(Nip19Field.AUTHOR, entity.author)
                row(Nip19Field.IDENTIFIER, entity.dTag)
                row(Nip19Field.ADDRESS, entity.address().toValue())
                entity.relay.forEach { row(Nip19Field.RELAY, it.url) }
                // An naddr has no bare-hex or note form, so its only encoding is itself.
                encoding("naddr", NAddress.create(entity.kind, entity.author, entity.dTag, entity.relay))
            }
            is NEmbed -> {
                row(Nip19Field.EVENT_ID, entity.event.id)
                row(Nip19Field.AUTHOR, entity.event.pubKey)
                row(Nip19Field.KIND, entity.event.kind.toString())
                // An embedded event is shown with its full JSON. Its nevent takes the id, author
                // and kind from the event, but no relays.
                row(Nip19Field.EVENT_JSON, entity.event.toJson())
                encoding("note", NNote.create(entity.event.id))
                encoding("nevent", NEvent.create(entity.event.id, entity.event.pubKey, entity.event.kind, emptyList()))
                encoding("nembed", NEmbed.create(entity.event))
            }
        }
        // The prefix is the text before the first '1', and NIP-19 prefixes contain no '1'. For
        // example, nprofile1qq... gives nprofile, and lowercase makes an upper-case input give the
        // same prefix.
        val prefix = parsed.nip19raw.substringBefore('1').lowercase()
        // isSecret is true only for an nsec, whose rows and encodings hold a private key.
        return Nip19Inspection.Decoded(prefix, rows.toImmutableList(), encodings.toImmutableList(), isSecret = parsed.entity is NSec)
    }
}
