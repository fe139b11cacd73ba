package com.bririria.amethyst.commons.rendering.unknown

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
                root = value,
            )
        is JsonArray ->
            ContentShape.Json(
                fields = emptyList(),
                isArray = true,
                size = value.size,
                root = value,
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
        is JsonNull -> JsonField(key, "null", expandable = false)
        is JsonPrimitive -> {
            val text = value.content
            // A 200-character value is shown as its first 160 characters followed by "…".
            val shown = if (text.length > MAX_FIELD_CHARS) text.take(MAX_FIELD_CHARS) + "…" else text
            JsonField(key, shown, expandable = false)
        }
        is JsonArray -> JsonField(key, "[${value.size}]", expandable = true)
        is JsonObject -> {
            // An object with keys a, b, c, d, e is shown as "{a, b, c, d, …}".
            val sample = value.keys.take(4).joinToString(", ")
            val more = if (value.size > 4) ", …" else ""
            JsonField(key, "{$sample$more}", expandable = true)
        }
    }
