package com.bririria.amethyst.commons.rendering.unknown

import kotlinx.serialization.json.JsonElement

/**
 * Inferred category of an event's `content` field, used by the unknown-kind
 * renderer to choose between a prose preview, a JSON view, or an opaque-blob
 * view.
 */
sealed interface ContentShape {
    /** Empty content. */
    data object Empty : ContentShape

    /** Plain readable text. */
    data class Prose(
        val text: String,
    ) : ContentShape

    /** Content parsed as JSON, with its top-level fields flattened into [fields]. */
    class Json(
        val fields: List<JsonField>,
        val isArray: Boolean,
        val size: Int,
        /** The parsed JSON value, kept so it can be pretty-printed on demand. */
        private val element: JsonElement,
    ) : ContentShape {
        /** Pretty-printed JSON, cut to 4000 characters. */
        val pretty: String by lazy {
            // This is serialized only on the first read of pretty and then cached, so unviewed
            // events skip encoding.
            val raw = PRETTY_JSON.encodeToString(JsonElement.serializer(), element)
            // A 5,000-character output keeps its first 4,000 characters plus a newline and an
            // ellipsis. Exactly 4,000 stays whole.
            if (raw.length > 4_000) raw.take(4_000) + "\n…" else raw
        }
    }

    /** Encrypted content (NIP-04 or NIP-44). */
    data class Encrypted(
        val scheme: EncryptionScheme,
    ) : ContentShape

    /** Encoded blob with its encoding and length. */
    data class Encoded(
        val encoding: BlobEncoding,
        val length: Int,
    ) : ContentShape
}
