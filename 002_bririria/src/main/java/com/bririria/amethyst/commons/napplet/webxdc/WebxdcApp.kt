package com.bririria.amethyst.commons.napplet.webxdc

import androidx.compose.runtime.Immutable
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey

/**
 * An installable WebXDC app post (`.xdc`, MIME `application/x-webxdc`).
 * `from()` is a pure function of the parsed tags.
 *
 * Recognition: `m == application/x-webxdc`, else the URL path ends in `.xdc`, so a
 * receiver still recognizes an app whose author stripped the `m` hint. An `x` that
 * is not a 64-hex digest falls back to the hash in the URL path — see [hashFromUrl].
 *
 * `image` is a display hint only and is deliberately NOT part of the running
 * instance's identity: it is excluded from [stageKey].
 *
 * @property url the full URL of the `.xdc`
 * @property hash normalized lowercase hash from `x`, else the URL path stem; null
 *   when neither is a hash
 * @property webxdcId the `webxdc` tag value, never blank
 * @property title the `summary` tag, else `alt` minus the `"Webxdc app:"` prefix,
 *   else null; never blank
 * @property image advisory icon URL (never blank)
 * @property sizeBytes byte length of the `.xdc`, when known and positive
 */
@Immutable
class WebxdcApp(
    val url: String,
    val hash: String?,
    val webxdcId: String?,
    val title: String?,
    val image: String?,
    val sizeBytes: Long?,
) {
    /**
     * The identifier that keys the running instance: the `webxdc` tag when it is
     * not blank, else [postId]. It never falls back to [hash].
     */
    fun instance(postId: String): String = webxdcId?.takeIf { it.isNotBlank() } ?: postId

    /**
     * The install key: `"webxdc:<poster>:<instance>"`, built from [instance].
     */
    fun stageKey(
        poster: String,
        postId: String,
    ): String = "webxdc:$poster:${instance(postId)}"

    companion object {
        /** The MIME type of a webxdc app bundle. */
        const val MIME_TYPE = "application/x-webxdc"

        /** The file extension carried by `.xdc` URL paths. */
        const val EXTENSION = ".xdc"

        /** Prefix stripped from the `alt` text when deriving a title. */
        private const val ALT_PREFIX = "Webxdc app:"

        /** Prefix of the seed hashed by [selfAddr]. */
        private const val ADDR_SEED = "webxdc-addr:"

        /** Hex chars kept in the [selfAddr] result. */
        private const val ADDR_LENGTH = 40

        /**
         * True when the declared `m` (without parameters) is application/x-webxdc,
         * or, when no `m` is declared, when the URL path ends with `.xdc`.
         *
         * @param url the URL the imeta carries
         * @param mimeType the raw (possibly null/blank) `m` value straight off the tag
         */
        fun isWebxdc(
            url: String,
            mimeType: String?,
        ): Boolean {
            // Parameters such as "; charset=..." are dropped. A null or blank `m` counts as
            // undeclared and falls through to the extension check.
            val declared = mimeType?.substringBefore(';')?.trim()
            return if (declared.isNullOrEmpty()) {
                pathOf(url).endsWith(EXTENSION, ignoreCase = true)
            } else {
                // Any other declared `m` rejects the post, even when the path ends in `.xdc`.
                declared.equals(MIME_TYPE, ignoreCase = true)
            }
        }

        /**
         * Builds a [WebxdcApp] from the `imeta` candidate's tag values, or null
         * when the candidate is not a webxdc app (see [isWebxdc]).
         *
         * @param url the URL carried by the imeta
         * @param property looks up a named tag value off the candidate
         */
        fun from(
            url: String,
            property: (String) -> String?,
        ): WebxdcApp? {
            if (!isWebxdc(url, property("m"))) return null
            // Lowercase first because isHash accepts only lowercase hex, so an uppercase `x` is
            // still kept. A value that is not 64 hex chars becomes null and the URL stem is used
            // instead.
            val declaredHash = property("x")?.lowercase()?.takeIf(::isHash)
            val hash = declaredHash ?: hashFromUrl(url)
            val webxdcId = property("webxdc")?.trim()?.takeIf { it.isNotEmpty() }
            val title =
                property("summary")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: property("alt")?.let(::nameFromAlt)
            val image = property("image")?.trim()?.takeIf { it.isNotEmpty() }
            // "0", negative values, non-digits and padded text such as " 12" all become null.
            val size = property("size")?.toLongOrNull()?.takeIf { it > 0 }
            return WebxdcApp(
                url = url,
                hash = hash,
                webxdcId = webxdcId,
                title = title,
                image = image,
                sizeBytes = size,
            )
        }

        /** The URL path's final segment as a lowercase hash, or null when it is not one. */
        fun hashFromUrl(url: String): String? = pathOf(url).substringAfterLast('/').substringBefore('.').lowercase().takeIf(::isHash)

        /**
         * The self address: the first 40 hex chars of
         * `SHA-256("webxdc-addr:<poster>:<instance>:<pubKey>")`.
         */
        fun selfAddr(
            pubKey: String,
            poster: String,
            instance: String,
        ): String {
            // The field order is part of the address, so reordering it changes every derived
            // address.
            val seed = "$ADDR_SEED$poster:$instance:$pubKey"
            // SHA-256 gives 32 bytes, which is 64 hex chars. Keeping 40 leaves the first 20 bytes.
            // The same poster, instance and pubKey always yield the same address.
            return sha256(seed.encodeToByteArray()).toHexKey().take(ADDR_LENGTH)
        }

        /**
         * removePrefix is case-sensitive, so "webxdc app: X" keeps its prefix. An alt holding only
         * the prefix yields null.
         */
        private fun nameFromAlt(alt: String): String? = alt.trim().removePrefix(ALT_PREFIX).trim().takeIf { it.isNotEmpty() }

        private fun pathOf(url: String): String = url.substringBefore('#').substringBefore('?')

        /**
         * @return true when the value is 64 characters, all from 0123456789abcdef
         */
        private fun isHash(value: String) = value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
    }
}
