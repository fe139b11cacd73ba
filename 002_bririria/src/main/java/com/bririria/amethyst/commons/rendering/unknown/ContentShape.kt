/*
 * Sealed set of content kinds a renderer can tell apart; a when over ContentShape must cover all
 * five.
 */
package com.bririria.amethyst.commons.rendering.unknown

import androidx.compose.runtime.Immutable
import kotlinx.serialization.json.JsonElement

@Immutable
sealed interface ContentShape {
    data object Empty : ContentShape

    data class Prose(
        val text: String,
    ) : ContentShape

    class Json(
        val fields: List<JsonField>,
        val isArray: Boolean,
        val size: Int,
        private val element: JsonElement,
    ) : ContentShape {
        // Pretty-printed JSON, truncated to 4000 characters.
        val pretty: String by lazy {
            // Lazy, so encoding runs once and only if pretty is read.
            val encoded = PRETTY_JSON.encodeToString(JsonElement.serializer(), element)
            // A 5000-character encoding keeps its first 4000 and gains a newline and ellipsis.
            if (encoded.length > 4_000) encoded.take(4_000) + "\n…" else encoded
        }
    }

    data class Encrypted(
        val scheme: EncryptionScheme,
    ) : ContentShape

    data class Encoded(
        val encoding: BlobEncoding,
        val length: Int,
    ) : ContentShape
}
