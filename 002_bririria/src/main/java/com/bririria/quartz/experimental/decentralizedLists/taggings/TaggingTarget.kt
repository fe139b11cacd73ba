package com.bririria.quartz.experimental.decentralizedLists.taggings

import androidx.compose.runtime.Immutable
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.toHexKey

/**
 * Identity of a thing being tagged.
 *
 * Two flavors:
 *  - [ByEventId]: raw Nostr event id (first 8 chars used as prefix).
 *  - [ByAddress]: addressable coordinate; prefix is built from pubkey +
 *    d-tag + a hash of the full coordinate.
 */
@Immutable
sealed interface TaggingTarget {
    companion object {
        const val EVENT_ID_CHARS = 8
        const val AUTHOR_CHARS = 8
        const val HASH_CHARS = 8
        const val D_TAG_CHARS = 16
    }

    /**
     * Short prefix identifying the target. Format is flavor-specific:
     *
     *  - [ByEventId]: first [EVENT_ID_CHARS] chars of the event id.
     *  - [ByAddress]: `<author>-<d16>-<hash8>` joined by `-`. The hash is over the full
     *    coordinate string.
     */
    val prefix: String

    /** Target whose identity is a raw Nostr event id. */
    @Immutable
    data class ByEventId(
        val eventId: String,
    ) : TaggingTarget {
        /**
         * Ids shorter than 8 chars are returned whole.
         */
        override val prefix: String get() = eventId.take(EVENT_ID_CHARS)
    }

    /** Target whose identity is an addressable coordinate. */
    @Immutable
    data class ByAddress(
        val address: Address,
    ) : TaggingTarget {
        /**
         * Example: d-tag "books" gives "<8 pubkey chars>-books-<8 hex chars>", which is at most 34
         * chars. A d-tag may contain '-', so the prefix cannot be split back on '-'.
         */
        override val prefix: String
            get() =
                buildString {
                    append(address.pubKeyHex.take(AUTHOR_CHARS))
                    append('-')
                    append(d16())
                    append('-')
                    append(hash8())
                }

        private fun d16(): String {
            // This counts UTF-16 chars, not code points. An empty d-tag leaves two adjacent dashes
            // in the prefix.
            val cut = address.dTag.take(D_TAG_CHARS)
            // Drop a trailing high surrogate so a non-BMP character is not split in half.
            return if (cut.lastOrNull()?.isHighSurrogate() == true) cut.dropLast(1) else cut
        }

        /**
         * Hashing the whole UTF-8 coordinate separates d-tags that share their first 16 chars.
         */
        private fun hash8(): String = sha256(address.toValue().encodeToByteArray()).toHexKey().take(HASH_CHARS)
    }
}
