package com.bririria.amethyst.commons.devtools

import androidx.compose.runtime.Immutable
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
 * Raw field state for the inspector's filter composer.
 *
 * Every field is a plain [String]. All parsing happens in [build]; the
 * UI merely echoes whatever the user typed, even when malformed.
 *
 * Tokenizing the "kinds" and "authors" fields splits on whitespace and
 * commas. That means `1 7 30023` → three kinds, `abc,def` → two
 * authors — forgiving enough for paste flows from a spreadsheet but
 * strict enough that arbitrary junk is still rejected with a precise
 * [FilterField] pointer.
 */
@Immutable
data class FilterDraft(
    val kinds: String = "",
    val authors: String = "",
    val ids: String = "",
    val tagName: String = "",
    val tagValues: String = "",
    val since: SinceWindow? = null,
    val limit: String = "",
    val search: String = "",
) {
    @Immutable
    sealed interface Result {
        data class Ok(
            val filter: Filter,
        ) : Result

        data class Invalid(
            val field: FilterField,
            val token: String,
        ) : Result
    }

    fun build(now: Long = TimeUtils.now()): Result {
        // The return inside map exits build itself, so the first bad token stops parsing and is
        // the one reported. Kinds must fit 0..65535.
        val parsedKinds =
            tokens(kinds).map { token ->
                token.toIntOrNull()?.takeIf { it in 0..65535 }
                    ?: return Result.Invalid(FilterField.KINDS, token)
            }
        val parsedAuthors =
            tokens(authors).map { token ->
                pubKeyOf(token) ?: return Result.Invalid(FilterField.AUTHORS, token)
            }
        val parsedIds =
            tokens(ids).map { token ->
                eventIdOf(token) ?: return Result.Invalid(FilterField.IDS, token)
            }

        // A tag name and its values must be given together, and the name
        // must be at most a single letter. Anything else is a Tag-field
        // validation error, not a silent drop.
        val name = tagName.trim().removePrefix("#")
        val values = tokens(tagValues)
        // Name and values must both be present or both be absent, and the name, after trimming and
        // dropping one leading "#", may be at most one character. So "#t" with no values, values
        // with no name, or "tt" are all rejected.
        val tagOk = name.isEmpty() == values.isEmpty() && name.length <= 1
        if (!tagOk) {
            // Points at the name text, or at the values text when the name is blank, since that is
            // the only field the user filled in.
            return Result.Invalid(FilterField.TAG, tagName.ifBlank { tagValues })
        }

        // Absolute lower bound in epoch seconds, e.g. now 10000 with a 3600-second window gives
        // 6400.
        val sinceEpoch = since?.let { window -> now - window.seconds }
        val limitValue =
            limit.trim().takeIf { it.isNotEmpty() }?.let {
                it.toIntOrNull()?.takeIf { n -> n >= 0 }
                    ?: return Result.Invalid(FilterField.LIMIT, it)
            }
        val searchValue = search.trim().takeIf { it.isNotEmpty() }

        val tags =
            if (name.isEmpty()) {
                null
            } else {
                // Per-field value coercion: `a` tags are addresses, `e` tags
                // are ids, `p` tags are pubkeys. Values for other tags pass
                // through untouched.
                val normalizedValues =
                    values.map { valueFor(name, it) }
                mapOf(name to normalizedValues)
            }

        return Result.Ok(
            filter =
                Filter(
                    ids = parsedIds.takeIf { it.isNotEmpty() },
                    authors = parsedAuthors.takeIf { it.isNotEmpty() },
                    kinds = parsedKinds.takeIf { it.isNotEmpty() },
                    tags = tags,
                    since = sinceEpoch,
                    limit = limitValue,
                    search = searchValue,
                ),
        )
    }

    companion object {
        private val SEPARATORS = Regex("[\\s,]+")

        /**
         * Leading or trailing separators yield empty pieces; filtering them makes "" and ", ,"
         * produce no tokens.
         */
        private fun tokens(text: String): List<String> = text.split(SEPARATORS).filter { it.isNotBlank() }

        private fun isHexKey(token: String): Boolean = token.length == 64 && Hex.isHex(token)

        /**
         * Resolves a pubkey token to the 64-char lowercase hex that
         * `authors` filters expect. Accepts raw hex, `npub…`, and
         * `nprofile…`. Returns null on anything else so [FilterDraft.build]
         * can surface a precise Invalid result.
         */
        fun pubKeyOf(text: String): String? {
            // Only exactly 64 hex characters count as raw hex; they are lowercased so mixed-case
            // input gives the same key.
            if (isHexKey(text)) return text.lowercase()
            return when (val parsed = Nip19Parser.uriToRoute(text)?.entity) {
                is NPub -> parsed.hex
                is NProfile -> parsed.hex
                else -> null
            }
        }

        fun eventIdOf(text: String): String? {
            if (isHexKey(text)) return text.lowercase()
            return when (val parsed = Nip19Parser.uriToRoute(text)?.entity) {
                is NNote -> parsed.hex
                is NEvent -> parsed.hex
                else -> null
            }
        }

        /**
         * Canonicalises a tag value for the filter. `a` tags get converted
         * into an `<kind>:<pubkey>:<dTag>` string; `e` tags resolve NIP-19
         * ids to hex; `p` tags resolve npub/nprofile to hex. Everything
         * else is forwarded as-is.
         */
        private fun valueFor(
            name: String,
            token: String,
        ): String =
            when (name) {
                "a" -> {
                    val address = Nip19Parser.uriToRoute(token)?.entity as? NAddress
                    // Values that don't decode to an NAddress are kept as typed.
                    if (address != null) "${address.kind}:${address.author}:${address.dTag}" else token
                }
                "e" -> eventIdOf(token) ?: token
                "p" -> pubKeyOf(token) ?: token
                else -> token
            }
    }
}
