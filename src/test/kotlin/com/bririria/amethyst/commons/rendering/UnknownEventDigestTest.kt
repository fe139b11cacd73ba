/*
 * Checks that UnknownEventDigest.of sorts an event's tags into typed fields and leaves the rest as
 * raw tags. The typed fields are title, alt, hashtags, people, quoted events, addresses, media,
 * identifier, start time, kinds, links and relays. It also checks that classifyContent tells
 * empty, prose, JSON, encrypted and encoded content apart. All tests share one signer built on a
 * new key pair, and two fixed 64-character hex keys made of a repeated letter. Nothing asserted
 * depends on which key signs.
 */
package com.bririria.amethyst.commons.rendering

import com.bririria.amethyst.commons.rendering.unknown.BlobEncoding
import com.bririria.amethyst.commons.rendering.unknown.ContentShape
import com.bririria.amethyst.commons.rendering.unknown.EncryptionScheme
import com.bririria.amethyst.commons.rendering.unknown.JsonField
import com.bririria.amethyst.commons.rendering.unknown.RawTag
import com.bririria.amethyst.commons.rendering.unknown.UnknownEventDigest
import com.bririria.amethyst.commons.rendering.unknown.classifyContent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UnknownEventDigestTest {
    private val signer = NostrSignerInternal(KeyPair())
    private val friend = "f".repeat(64)
    private val quoted = "e".repeat(64)

    @Test
    fun anEventOfAnUnknownKindIsDigestedFromItsTagsAndContent() {
        val tags =
            arrayOf(
                arrayOf("d", "spot-1"),
                arrayOf("title", "Harbour walk"),
                arrayOf("alt", "A walking route"),
                arrayOf("t", "walks"),
                arrayOf("t", "harbour"),
                arrayOf("p", friend, "", "guide"),
                arrayOf("q", quoted),
                arrayOf("a", "30023:$friend:notes"),
                arrayOf("imeta", "url https://img.example/a.png", "m image/png", "dim 10x20"),
                arrayOf("start", "1700000000"),
                arrayOf("k", "1"),
                arrayOf("r", "https://example.com/route"),
                arrayOf("relays", "wss://relay.example/", "not-a-relay"),
                arrayOf("difficulty", "easy", "flat"),
            )
        // Signing, then serializing and parsing back, gives the digest an event built by
        // Event.fromJson rather than the signer's own object.
        val event = Event.fromJson(signer.signSync<Event>(10, 31555, tags, "Along the #Walks path").toJson())
        val digest = UnknownEventDigest.of(event)

        assertEquals(31555, digest.kind)
        assertNull(digest.kindName)
        assertEquals("Harbour walk", digest.title)
        assertEquals("A walking route", digest.alt)
        assertEquals(ContentShape.Prose("Along the #Walks path"), digest.content)
        // #walks is cited by the content (in other case), #harbour is not.
        assertEquals(listOf("harbour"), digest.uncitedHashtags)
        // The p tag's fourth element, after an empty third one, becomes the role.
        assertEquals(friend to "guide", digest.people.single().let { it.pubKey to it.role })
        // Only a q tag is given, so the single event reference must come from it and be flagged as
        // a quote.
        assertTrue(digest.events.single().isQuote)
        // The a tag value of kind, pubkey and identifier joined by colons is split into an
        // Address.
        assertEquals(Address(30023, friend, "notes"), digest.addresses.single().address)
        // An imeta entry is a series of space-separated key and value strings, and its dim entry
        // surfaces as dimensions.
        assertEquals("10x20", digest.media.single().dimensions)
        assertEquals("spot-1", digest.identifier)
        // The start tag's string is parsed into a Long.
        assertEquals(1_700_000_000L, digest.startsAt)
        assertEquals(listOf(1), digest.kinds)
        assertEquals(listOf("https://example.com/route"), digest.links)
        // Of the relays tag's two values, only the one that reads as a relay URL is kept, and
        // not-a-relay is dropped.
        assertEquals(listOf("wss://relay.example/"), digest.relays)
        // A tag with no dedicated field keeps its name and all its remaining values in order.
        assertEquals(listOf(RawTag("difficulty", listOf("easy", "flat"))), digest.otherTags)
    }

    @Test
    fun aKnownKindIsNamed() {
        // Empty tags and empty content: kind 1068 has a name in the digest's table, and the empty
        // string classifies as Empty.
        val digest = UnknownEventDigest.of(signer.signSync<Event>(10, 1068, emptyArray(), ""))
        assertEquals("Poll", digest.kindName)
        assertEquals(ContentShape.Empty, digest.content)
    }

    @Test
    fun jsonContentListsTopLevelFieldsAndMarksNestedOnesExpandable() {
        // meta has five keys but only four are listed before the ellipsis, the tags array shows
        // its length in brackets, and a JSON null is a plain, non-nested field.
        val shape = classifyContent("""{"name":"x","tags":[1,2,3],"meta":{"a":1,"b":2,"c":3,"d":4,"e":5},"gone":null}""")
        assertIs<ContentShape.Json>(shape)
        assertEquals(
            listOf(
                JsonField("name", "x", nested = false),
                JsonField("tags", "[3]", nested = true),
                JsonField("meta", "{a, b, c, d, …}", nested = true),
                JsonField("gone", "null", nested = false),
            ),
            shape.fields,
        )
        // A 200-character string value is cut to 160 characters plus one ellipsis character.
        val long = classifyContent("""{"v":"${"z".repeat(200)}"}""") as ContentShape.Json
        assertEquals("z".repeat(160) + "…", long.fields.single().value)

        // A top-level array yields no fields, reports isArray and its element count, and keeps a
        // pretty form indented by four spaces.
        val array = classifyContent("[1, 2]") as ContentShape.Json
        assertTrue(array.isArray && array.fields.isEmpty() && array.size == 2)
        assertEquals("[\n    1,\n    2\n]", array.pretty)
    }

    @Test
    fun plainTextEncryptedAndEncodedContentAreToldApart() {
        // Whitespace-only content counts as empty, not prose.
        assertEquals(ContentShape.Empty, classifyContent("   "))
        assertEquals(ContentShape.Prose("hello there"), classifyContent("hello there"))
        // Braces that do not parse stay text.
        assertEquals(ContentShape.Prose("{not json}"), classifyContent("{not json}"))
        // A nostr: reference is still prose, not an encoded blob.
        assertEquals(ContentShape.Prose("nostr:npub1xyz"), classifyContent("nostr:npub1xyz"))
        // Two base64 parts joined by ?iv= are read as the NIP04 scheme.
        assertEquals(ContentShape.Encrypted(EncryptionScheme.NIP04), classifyContent("YWJjZGVmZ2hpamtsbW5vcA==?iv=MTIzNDU2Nzg5MDEyMzQ1Ng=="))
        // The length is counted in characters: 64 hex characters, not 32 decoded bytes.
        assertEquals(ContentShape.Encoded(BlobEncoding.HEX, 64), classifyContent("ab".repeat(32)))
        // Eighty base64 characters give length 80, again in characters.
        assertEquals(ContentShape.Encoded(BlobEncoding.BASE64, 80), classifyContent("QUJD".repeat(20)))
        // Deeper than 32 levels is kept as an encoded JSON blob, unparsed.
        val deep = "[".repeat(40) + "]".repeat(40)
        // 80 is the string length: 40 opening plus 40 closing brackets.
        assertEquals(ContentShape.Encoded(BlobEncoding.JSON, 80), classifyContent(deep))
    }
}
