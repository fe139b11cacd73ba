package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip19Bech32.entities.NAddress
import com.bririria.quartz.nip19Bech32.entities.NEvent
import com.bririria.quartz.nip19Bech32.entities.NNote
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.utils.Hex
import com.bririria.quartz.utils.TimeUtils

/**
 * A hand-built Nostr filter.
 *
 * The fields are kept as text. [build] turns that text into a REQ [Filter] and
 * reports exactly which field failed.
 *
 * Bech32 references are decoded. An author or id that is not a 64-char hex
 * key and is not a matching bech32 reference is reported as invalid.
 *
 * Empty means "absent": an empty field builds no filter condition at all.
 */
data class FilterDraft(
    val kinds: String = "",
    val authors: String = "",
    val ids: String = "",
    /** The tag letter: `a`, `d`, `e`, `p` ... A leading `#` is ignored. */
    val tagName: String = "",
    val tagValues: String = "",
    val since: SinceWindow? = null,
    val limit: String = "",
    val search: String = "",
) {
    sealed interface Result {
        data class Ok(
            val filter: Filter,
        ) : Result

        data class Invalid(
            val field: FilterField,
            val token: String,
        ) : Result
    }

    /**
     * The first failing field wins, checked in the order kinds, authors, ids, tag, limit. A
     * `return` inside these inline `map` lambdas exits `build` itself.
     */
    fun build(now: Long = TimeUtils.now()): Result {
        val kindList =
            tokens(kinds).map { token ->
                val kind = token.toIntOrNull()
                // Only kinds 0 through 65535 are accepted. Anything that is not an integer is
                // rejected too.
                if (kind == null || kind !in 0..65535) return Result.Invalid(FilterField.KINDS, token)
                kind
            }

        val authorList =
            tokens(authors).map { token ->
                pubKeyOf(token) ?: return Result.Invalid(FilterField.AUTHORS, token)
            }

        val idList =
            tokens(ids).map { token ->
                eventIdOf(token) ?: return Result.Invalid(FilterField.IDS, token)
            }

        val name = tagName.trim().removePrefix("#")
        // Values are converted according to the tag name. With `#e`, a `note` becomes its hex id.
        // Values for unknown names are kept as typed.
        val valueList = tokens(tagValues).map { valueFor(name, it) }
        // A tag name needs values and values need a tag name; the name is a single letter.
        if (name.isEmpty() != valueList.isEmpty() || name.length > 1) {
            // The reported token is the tag name, or the values text when the name is blank.
            return Result.Invalid(FilterField.TAG, tagName.ifBlank { tagValues })
        }

        val limitValue =
            limit.trim().takeIf { it.isNotEmpty() }?.let { text ->
                val number = text.toIntOrNull()
                // Zero is a valid limit. Negative or non-numeric text is rejected.
                if (number == null || number < 0) return Result.Invalid(FilterField.LIMIT, text) else number
            }

        return Result.Ok(
            Filter(
                ids = idList.ifEmpty { null },
                authors = authorList.ifEmpty { null },
                kinds = kindList.ifEmpty { null },
                tags = if (name.isNotEmpty()) mapOf(name to valueList) else null,
                since = since?.let { now - it.seconds },
                limit = limitValue,
                search = search.trim().takeIf { it.isNotEmpty() },
            ),
        )
    }

    companion object {
        private val SEPARATORS = Regex("[\\s,]+")

        /**
         * Commas and whitespace both separate tokens. For example, "1, 7 ,30023" gives three
         * tokens. Blank input gives an empty list, so that condition is left out.
         */
        private fun tokens(text: String): List<String> = text.split(SEPARATORS).filter { it.isNotBlank() }

        private fun isHexKey(text: String): Boolean = text.length == 64 && Hex.isHex(text)

        /** Hex pubkey from a hex key or an `npub`/`nprofile`, null otherwise. */
        fun pubKeyOf(text: String): String? {
            // Hex keys are lowercased so they match the decoded bech32 output.
            if (isHexKey(text)) return text.lowercase()
            return when (val entity = Nip19Parser.uriToRoute(text)?.entity) {
                is NPub -> entity.hex
                is NProfile -> entity.hex
                else -> null
            }
        }

        /** Hex event id from a hex key or a `note`/`nevent`, null otherwise. */
        fun eventIdOf(text: String): String? {
            if (isHexKey(text)) return text.lowercase()
            return when (val entity = Nip19Parser.uriToRoute(text)?.entity) {
                is NNote -> entity.hex
                is NEvent -> entity.hex
                else -> null
            }
        }

        /**
         * Value of a `#x` tag array. An `naddr` for `a` becomes a
         * `kind:pubkey:d-tag` coordinate; `e`/`p` take hex ids; anything
         * else passes through.
         */
        private fun valueFor(
            tag: String,
            text: String,
        ): String =
            when (tag) {
                "a" -> {
                    val entity = Nip19Parser.uriToRoute(text)?.entity
                    // An `naddr` becomes a coordinate. Any other text, including an already-formed
                    // coordinate, passes through unchanged.
                    if (entity is NAddress) "${entity.kind}:${entity.author}:${entity.dTag}" else text
                }

                "e" -> eventIdOf(text) ?: text

                "p" -> pubKeyOf(text) ?: text

                else -> text
            }
    }
}
