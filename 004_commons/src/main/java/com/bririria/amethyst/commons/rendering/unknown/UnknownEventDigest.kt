package com.bririria.amethyst.commons.rendering.unknown

import com.bririria.quartz.kinds.KindNames
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.UnrecognizedShape
import com.bririria.quartz.nip04Dm.crypto.EncryptedInfo
import com.bririria.quartz.utils.Hex
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** True when the event is an [UnrecognizedShape]. */
internal val Event.isNotTheKindsNamedShape: Boolean
    get() = this is UnrecognizedShape

/** An event whose `kind` has no typed parser, so it is still the plain [Event] class. */
fun isUnknownKind(event: Event): Boolean = event.javaClass == Event::class.java

/** Unknown kinds may be stored unless they are ephemeral (20000–29999). */
fun isStorableUnknownKind(event: Event): Boolean = isUnknownKind(event) && event.kind !in 20_000..29_999

/**
 * Address for kinds with no typed parser. Replaceable kinds get an empty identifier,
 * addressable kinds use their `d` tag, and every other kind has no address.
 */
fun unknownKindAddress(event: Event): Address? =
    when (event.kind) {
        0, 3, in 10_000..19_999 -> {
            Address(event.kind, event.pubKey, "")
        }

        in 30_000..39_999 -> {
            // With no `d` tag the identifier is empty, the same as for replaceable kinds.
            val identifier = event.tags.firstOrNull { it.size > 1 && it[0] == "d" }?.get(1) ?: ""
            Address(event.kind, event.pubKey, identifier)
        }

        else -> {
            null
        }
    }

private val READABLE_TOKEN_PREFIXES =
    listOf(
        "nostr:", "lightning:", "lnbc", "lntb", "lnurl", "lno1", "cashu",
        "npub1", "nprofile1", "note1", "nevent1", "naddr1", "nrelay1",
    )

internal val PRETTY_JSON = Json { prettyPrint = true }

// Limits on content size and nesting. Oversized or deeply-nested JSON classifies
// as an encoded blob instead of being parsed.
private const val MAX_PRETTY_CHARS = 4_000
private const val MAX_JSON_CHARS = 32_000
private const val MAX_JSON_DEPTH = 32
private const val MAX_FIELD_CHARS = 160

/** Classifies [content] by looking at its shape. */
fun classifyContent(content: String): ContentShape {
    val trimmed = content.trim()
    if (trimmed.isEmpty()) return ContentShape.Empty

    if ((trimmed.startsWith('{') && trimmed.endsWith('}')) ||
        (trimmed.startsWith('[') && trimmed.endsWith(']'))
    ) {
        // Text that fails to parse falls through to the blob and prose checks below.
        parseJson(trimmed)?.let { return it }
    }

    // Any space or tab means prose, so only whitespace-free text can be encrypted or encoded.
    if (trimmed.none { it == ' ' || it == '\t' }) {
        val oneLine = trimmed.none { it == '\n' || it == '\r' }

        if (oneLine && EncryptedInfo.isNIP04(trimmed)) {
            return ContentShape.Encrypted(EncryptionScheme.NIP04)
        }

        // URIs and bech32/lightning tokens are readable text, so they are decided
        // before the generic blob checks below.
        if (READABLE_TOKEN_PREFIXES.any { trimmed.startsWith(it, ignoreCase = true) } ||
            trimmed.contains("://")
        ) {
            // Returns the untrimmed content, not the trimmed copy.
            return ContentShape.Prose(content)
        }

        // Line breaks are dropped so that wrapped base64 or hex still counts as one blob. The
        // NIP-04 and NIP-44 checks only accept single-line text.
        val bare = if (oneLine) trimmed else trimmed.filterNot { it == '\n' || it == '\r' }

        if (oneLine && isNip44Payload(bare)) {
            return ContentShape.Encrypted(EncryptionScheme.NIP44)
        }

        // Hex is checked before base64 because every hex character is also in the base64 alphabet.
        // Otherwise a 64-character hex string would be reported as BASE64.
        if (bare.length >= 32 && Hex.isHex(bare)) {
            return ContentShape.Encoded(BlobEncoding.HEX, bare.length)
        }

        if (bare.length >= 64 && bare.all { it.isBase64Char() }) {
            return ContentShape.Encoded(BlobEncoding.BASE64, bare.length)
        }

        if (bare.length >= 120) return ContentShape.Encoded(BlobEncoding.OPAQUE, bare.length)
    }

    return ContentShape.Prose(content)
}

/**
 * A NIP-44 payload is base64 of at least 132 characters whose first decoded byte
 * is the version byte 0x02.
 */
private fun isNip44Payload(text: String): Boolean {
    // 132 characters is the shortest length accepted here as a NIP-44 payload.
    if (text.length < 132 || !text.all { it.isBase64Char() }) return false
    return try {
        // Decoding only the first 4 characters yields 3 bytes, enough to read the version byte
        // without decoding the whole payload. Characters the decoder rejects, such as '-' or '_',
        // make this return false.
        Base64.decode(text, startIndex = 0, endIndex = 4)[0] == 2.toByte()
    } catch (_: IllegalArgumentException) {
        false
    }
}

private fun Char.isBase64Char(): Boolean = this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '+' || this == '/' || this == '=' || this == '-' || this == '_'

private fun parseJson(text: String): ContentShape? {
    // The depth scan runs before parsing, so deeply nested input never reaches the parser.
    if (text.length > MAX_JSON_CHARS || jsonDepthExceeds(text, MAX_JSON_DEPTH)) {
        return ContentShape.Encoded(BlobEncoding.JSON, text.length)
    }
    val value =
        try {
            Json.parseToJsonElement(text)
        } catch (_: IllegalArgumentException) {
            return null
        }
    return when (value) {
        is JsonObject ->
            ContentShape.Json(
                fields = value.map { (key, v) -> jsonField(key, v) },
                isArray = false,
                size = value.size,
                element = value,
            )
        is JsonArray ->
            ContentShape.Json(
                fields = emptyList(),
                isArray = true,
                size = value.size,
                element = value,
            )
        else -> null
    }
}

/** Scans bracket nesting outside of strings, without parsing the JSON. */
private fun jsonDepthExceeds(
    text: String,
    max: Int,
): Boolean {
    var depth = 0
    var inString = false
    var escaped = false
    for (c in text) {
        if (inString) {
            when {
                escaped -> escaped = false
                // A backslash escapes the next character, so an escaped quote does not end the
                // string.
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            continue
        }
        when (c) {
            '"' -> {
                inString = true
            }

            '[', '{' -> {
                depth++
                if (depth > max) return true
            }

            ']', '}' -> {
                // Unbalanced closers can make depth negative; only the maximum is enforced here.
                depth--
            }
        }
    }
    return false
}

private fun jsonField(
    key: String,
    value: JsonElement,
): JsonField =
    when (value) {
        is JsonNull -> JsonField(key, "null", nested = false)
        is JsonPrimitive -> {
            val text = value.content
            // A 200-character value is shown as its first 160 characters followed by "…".
            val shown = if (text.length > MAX_FIELD_CHARS) text.take(MAX_FIELD_CHARS) + "…" else text
            JsonField(key, shown, nested = false)
        }
        is JsonArray -> JsonField(key, "[${value.size}]", nested = true)
        is JsonObject -> {
            // An object with keys a, b, c, d, e is shown as "{a, b, c, d, …}".
            val sample = value.keys.take(4).joinToString(", ")
            val more = if (value.size > 4) ", …" else ""
            JsonField(key, "{$sample$more}", nested = true)
        }
    }

/** Tag names the digest reads into its own fields; every other tag stays a [RawTag]. */
private val DIGESTED_TAGS =
    setOf(
        "title", "name", "subject", "alt", "summary", "description", "imeta", "image", "thumb",
        "t", "p", "e", "q", "a", "d", "published_at", "start", "end", "location", "k", "client",
        "r", "relay", "relays",
    )

/**
 * What the unknown-kind renderer can show of an event whose kind has no renderer: the
 * self-described title, alt text and summary, the shape of the content, media, people,
 * references, the well-known metadata tags, and the tags left over.
 */
class UnknownEventDigest(
    val kind: Int,
    /** Name of the kind when it is a known one, else null. */
    val kindName: String?,
    val title: String?,
    val alt: String?,
    val summary: String?,
    val content: ContentShape,
    val media: List<DigestMedia>,
    /** `t` tags that the content does not already cite as `#tag`. */
    val uncitedHashtags: List<String>,
    val people: List<DigestPerson>,
    val events: List<DigestEventRef>,
    val addresses: List<DigestAddressRef>,
    val identifier: String?,
    val publishedAt: Long?,
    val startsAt: Long?,
    val endsAt: Long?,
    val location: String?,
    val kinds: List<Int>,
    val client: String?,
    val links: List<String>,
    val relays: List<String>,
    val otherTags: List<RawTag>,
) {
    companion object {
        fun of(event: Event): UnknownEventDigest {
            val tags = event.tags

            // The first non-blank value of the first tag named [name].
            fun first(name: String): String? = tags.firstNotNullOfOrNull { t -> t.getOrNull(1)?.trim()?.takeIf { t[0] == name && it.isNotEmpty() } }

            fun all(name: String): List<String> = tags.mapNotNull { t -> t.getOrNull(1)?.trim()?.takeIf { t[0] == name && it.isNotEmpty() } }

            val hashtags = all("t").map { it.removePrefix("#") }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
            val cited = HASHTAG.findAll(event.content).map { it.groupValues[1].lowercase() }.toSet()

            return UnknownEventDigest(
                kind = event.kind,
                kindName = KindNames.infoFor(event.kind)?.name,
                title = first("title") ?: first("name") ?: first("subject"),
                alt = first("alt"),
                summary = first("summary") ?: first("description"),
                content = classifyContent(event.content),
                media = mediaOf(tags),
                uncitedHashtags = hashtags.filter { it.lowercase() !in cited },
                people =
                    tags
                        .filter { it.size > 1 && it[0] == "p" && Hex.isHex64(it[1]) }
                        .distinctBy { it[1] }
                        .map { DigestPerson(it[1], it.getOrNull(3)?.takeIf(String::isNotBlank)) },
                events =
                    tags
                        .filter { it.size > 1 && (it[0] == "e" || it[0] == "q") && Hex.isHex64(it[1]) }
                        .distinctBy { it[1] }
                        .map {
                            DigestEventRef(
                                id = it[1],
                                relay = it.getOrNull(2)?.takeIf(String::isNotBlank),
                                marker = if (it[0] == "e") it.getOrNull(3)?.takeIf(String::isNotBlank) else null,
                                isQuote = it[0] == "q",
                            )
                        },
                addresses =
                    tags
                        .filter { it.size > 1 && it[0] == "a" }
                        .mapNotNull { t ->
                            Address.parse(t[1])?.let { DigestAddressRef(it, t.getOrNull(2)?.takeIf(String::isNotBlank), t.getOrNull(3)?.takeIf(String::isNotBlank)) }
                        }.distinctBy { it.address },
                identifier = first("d"),
                publishedAt = first("published_at")?.toLongOrNull(),
                startsAt = first("start")?.toLongOrNull(),
                endsAt = first("end")?.toLongOrNull(),
                location = first("location"),
                kinds = all("k").mapNotNull { it.toIntOrNull() }.distinct(),
                client = first("client"),
                links = all("r").filter { it.startsWith("https://") || it.startsWith("http://") }.distinct(),
                relays = (all("relay") + tags.filter { it.isNotEmpty() && it[0] == "relays" }.flatMap { it.drop(1) })
                    .filter { it.startsWith("wss://") || it.startsWith("ws://") }
                    .distinct(),
                otherTags = tags.filter { it.isNotEmpty() && it[0] !in DIGESTED_TAGS }.map { RawTag(it[0], it.drop(1)) },
            )
        }
    }
}

private val HASHTAG = Regex("#([^\\s#.,;:!?()\\[\\]{}\"']+)")

/**
 * Media of the event: each `imeta` tag (NIP-92, `key value` entries) with a url, then the
 * `image` and `thumb` tags, each url once.
 */
private fun mediaOf(tags: Array<Array<String>>): List<DigestMedia> {
    val fromImeta =
        tags.filter { it.isNotEmpty() && it[0] == "imeta" }.mapNotNull { tag ->
            val entries = tag.drop(1).mapNotNull { e -> e.indexOf(' ').takeIf { it > 0 }?.let { e.substring(0, it) to e.substring(it + 1).trim() } }.toMap()
            val url = entries["url"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            DigestMedia(url, entries["m"], entries["alt"], entries["dim"], entries["blurhash"])
        }
    val fromImage =
        tags.filter { it.size > 1 && (it[0] == "image" || it[0] == "thumb") && it[1].isNotBlank() }
            .map { DigestMedia(it[1].trim(), null, null, it.getOrNull(2)?.takeIf(String::isNotBlank), null) }
    return (fromImeta + fromImage).distinctBy { it.url }
}
