package com.bririria.marmot.foundation.appEvents

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event

/**
 * Strict codec and policy for Marmot Poll definitions (kind 1068) and responses
 * (kind 1018), using the NIP-88 tag layout.
 *
 * Parsing is strict (exact tag keys/arity, no normalization, fail closed);
 * validation separately enforces deadline / option / type rules.
 */
object MarmotPolls {
    const val KIND_POLL = 1068
    const val KIND_POLL_RESPONSE = 1018

    const val MIN_OPTIONS = 2
    const val MAX_OPTIONS = 10
    const val MAX_QUESTION_BYTES = 1024
    const val MAX_OPTION_BYTES = 256
    const val MAX_OPTION_ID_BYTES = 64
    const val MAX_LIFETIME_SECONDS = 30L * 24 * 60 * 60
    const val MAX_TAGS = 32

    private const val TAG_OPTION = "option"
    private const val TAG_POLL_TYPE = "polltype"
    private const val TAG_ENDS_AT = "endsAt"
    private const val TAG_RESPONSE = "response"
    private const val TAG_EVENT = "e"

    private val BIDI_CONTROLS =
        setOf(
            '\u061C', '\u200E', '\u200F',
            '\u202A', '\u202B', '\u202C', '\u202D', '\u202E',
            '\u2066', '\u2067', '\u2068', '\u2069',
        )

    enum class PollType(val nip88: String) {
        SINGLE_CHOICE("singlechoice"),
        MULTIPLE_CHOICE("multiplechoice"),
    }

    @Immutable
    data class Option(
        val id: String,
        /** Display text. */
        val label: String,
    )

    @Immutable
    data class Definition(
        /** Display text. */
        val question: String,
        val options: List<Option>,
        val type: PollType,
        /** Seconds since epoch; null = never expires. */
        val endsAt: Long?,
        /** Seconds since epoch, from the poll event `created_at`. */
        val createdAt: Long,
    ) {
        /** Open while the deadline is absent or not yet passed. */
        fun isOpen(nowSeconds: Long): Boolean = endsAt == null || nowSeconds <= endsAt
    }

    sealed class BuildError {
        data object InvalidQuestion : BuildError()

        data object InvalidOptionCount : BuildError()

        data object InvalidOptionLabel : BuildError()

        data object InvalidDeadline : BuildError()

        data object InvalidSelection : BuildError()
    }

    /**
     * Returns the selected option ids of [response] when it is an unsigned, valid
     * vote for the poll [pollId]; null otherwise.
     */
    fun castVote(
        pollId: String,
        poll: Definition,
        response: Event,
    ): Set<String>? {
        // Signed events are rejected; only unsigned responses are counted.
        if (response.sig.isNotEmpty()) return null
        val (target, selections) = parseResponse(response) ?: return null
        // Timing is checked against the response's own created_at, not the time of counting.
        if (target != pollId || !isValidResponse(poll, response.createdAt, selections)) return null
        return selections.toSet()
    }

    /**
     * Builds and fully validates the tags of a poll definition — the author-side
     * counterpart to [parsePoll]. [createdAt] is from the poll event, in seconds
     * since epoch — the same basis [parsePoll] uses. Returns null (reporting what
     * failed) on any invalid input.
     */
    fun pollTags(
        createdAt: Long,
        question: String,
        labels: List<String>,
        type: PollType,
        endsAt: Long?,
        onError: (BuildError) -> Unit = {},
    ): Array<Array<String>>? {
        if (!isValidDisplayText(question, MAX_QUESTION_BYTES)) {
            onError(BuildError.InvalidQuestion)
            return null
        }
        if (labels.size !in MIN_OPTIONS..MAX_OPTIONS) {
            onError(BuildError.InvalidOptionCount)
            return null
        }
        if (!labels.all { isValidDisplayText(it, MAX_OPTION_BYTES) }) {
            onError(BuildError.InvalidOptionLabel)
            return null
        }
        if (!isValidDeadline(createdAt, endsAt)) {
            onError(BuildError.InvalidDeadline)
            return null
        }
        // The capacity holds every option tag plus polltype and an optional endsAt.
        val tags = ArrayList<Array<String>>(labels.size + 2)
        // Option ids are the zero-based indexes as decimal strings ("0", "1", …), which always
        // satisfy isValidOptionId and are unique.
        labels.forEachIndexed { index, label ->
            tags.add(arrayOf(TAG_OPTION, index.toString(), label))
        }
        tags.add(arrayOf(TAG_POLL_TYPE, type.nip88))
        if (endsAt != null) tags.add(arrayOf(TAG_ENDS_AT, endsAt.toString()))
        return tags.toTypedArray()
    }

    /**
     * Builds the tags of a vote for [pollEventId] selecting [optionIds]. Returns
     * null when the event id is malformed or the selection is empty, too large,
     * duplicated or contains an invalid option id.
     */
    fun responseTags(
        pollEventId: String,
        optionIds: List<String>,
    ): Array<Array<String>>? {
        if (!isValidEventId(pollEventId)) return null
        if (!isValidSelectionShape(optionIds, MAX_OPTIONS)) return null
        val tags = ArrayList<Array<String>>(optionIds.size + 1)
        tags.add(arrayOf(TAG_EVENT, pollEventId))
        optionIds.forEach { tags.add(arrayOf(TAG_RESPONSE, it)) }
        return tags.toTypedArray()
    }

    /**
     * Parses a kind-1068 poll definition. Content (the question) and every
     * `option` label are used as-is. Returns null for any malformed input.
     */
    fun parsePoll(event: Event): Definition? {
        if (event.kind != KIND_POLL) return null
        // The tag count is capped before any per-tag work, which bounds parsing cost.
        if (event.tags.size > MAX_TAGS) return null

        val options = ArrayList<Option>()
        var type: PollType? = null
        var endsAt: Long? = null
        var sawEndsAt = false

        for (tag in event.tags) {
            // Empty tags and unknown keys fall through to the ignored branch.
            when (tag.firstOrNull()) {
                TAG_OPTION -> {
                    if (tag.size != 3) return null
                    options.add(Option(id = tag[1], label = tag[2]))
                }

                TAG_POLL_TYPE -> {
                    // A repeated polltype tag fails the parse instead of letting the last one win.
                    if (tag.size != 2 || type != null) return null
                    type =
                        when (tag[1]) {
                            PollType.SINGLE_CHOICE.nip88 -> PollType.SINGLE_CHOICE
                            PollType.MULTIPLE_CHOICE.nip88 -> PollType.MULTIPLE_CHOICE
                            else -> return null
                        }
                }

                TAG_ENDS_AT -> {
                    if (tag.size != 2 || sawEndsAt) return null
                    sawEndsAt = true
                    // A second endsAt tag fails even if the values match. Non-digit, signed or
                    // overflowing values reject the whole poll.
                    endsAt = parseUnsigned(tag[1]) ?: return null
                }

                else -> {}
            }
        }

        // Content is checked after the tag loop, so tag errors are reported first only in the
        // sense that both end in null.
        if (!isValidDisplayText(event.content, MAX_QUESTION_BYTES)) return null
        if (!isValidOptions(options)) return null
        if (!isValidDeadline(event.createdAt, endsAt)) return null

        return Definition(
            question = event.content,
            options = options,
            type = type ?: PollType.SINGLE_CHOICE,
            endsAt = endsAt,
            createdAt = event.createdAt,
        )
    }

    /**
     * Parses a kind-1018 response. Strict tag arity for `e` and `response`, empty
     * content, exactly one well-formed `e` target; other tags are ignored.
     */
    fun parseResponse(event: Event): Pair<String, List<String>>? {
        if (event.kind != KIND_POLL_RESPONSE) return null
        if (event.content.isNotEmpty()) return null
        if (event.tags.size > MAX_TAGS) return null

        var pollEventId: String? = null
        val selections = ArrayList<String>()

        for (tag in event.tags) {
            when (tag.firstOrNull()) {
                TAG_EVENT -> {
                    // Exactly one `e` tag is allowed. A second target fails even if it is
                    // identical.
                    if (tag.size != 2 || pollEventId != null) return null
                    if (!isValidEventId(tag[1])) return null
                    pollEventId = tag[1]
                }

                TAG_RESPONSE -> {
                    if (tag.size != 2) return null
                    selections.add(tag[1])
                }

                else -> {}
            }
        }

        val target = pollEventId ?: return null
        // The poll is unknown here, so selections are only capped at MAX_OPTIONS. The per-poll cap
        // is applied in isValidSelection.
        if (!isValidSelectionShape(selections, MAX_OPTIONS)) return null
        return Pair(target, selections)
    }

    /**
     * Timing, option, and single/multi `polltype` rules for one submission. Votes
     * on or before [Definition.endsAt] are counted — the deadline is inclusive,
     * matching [Definition.isOpen].
     */
    fun isValidResponse(
        poll: Definition,
        respondedAt: Long,
        selections: List<String>,
    ): Boolean {
        // Responses stamped before the poll was created are never counted.
        if (respondedAt < poll.createdAt) return false
        if (poll.endsAt != null && respondedAt > poll.endsAt) return false
        return isValidSelection(poll.type, poll.options.map { it.id }, selections)
    }

    fun isValidSelection(
        type: PollType,
        optionIds: List<String>,
        selections: List<String>,
    ): Boolean {
        // Selections cannot outnumber the poll's options, and duplicate ids fail instead of
        // counting twice.
        if (!isValidSelectionShape(selections, optionIds.size)) return false
        // Multiple choice accepts any count from one up to the option count.
        if (type == PollType.SINGLE_CHOICE && selections.size != 1) return false
        val known = optionIds.toHashSet()
        return selections.all { it in known }
    }

    private fun isValidOptions(options: List<Option>): Boolean {
        if (options.size !in MIN_OPTIONS..MAX_OPTIONS) return false
        val ids = HashSet<String>()
        for (option in options) {
            if (!isValidOptionId(option.id)) return false
            if (!ids.add(option.id)) return false
            if (!isValidDisplayText(option.label, MAX_OPTION_BYTES)) return false
        }
        return true
    }

    /**
     * Only ASCII letters and digits are allowed, so the char count equals the UTF-8 byte count.
     */
    private fun isValidOptionId(id: String): Boolean =
        id.isNotEmpty() && id.length <= MAX_OPTION_ID_BYTES && id.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }

    private fun isValidSelectionShape(
        ids: List<String>,
        max: Int,
    ): Boolean {
        if (ids.isEmpty() || ids.size > max) return false
        val unique = HashSet<String>()
        return ids.all { isValidOptionId(it) && unique.add(it) }
    }

    /**
     * Only lowercase hex is accepted. An uppercase id is rejected, not normalized.
     */
    private fun isValidEventId(value: String): Boolean = value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

    private fun isValidDeadline(
        createdAt: Long,
        endsAt: Long?,
    ): Boolean {
        // The deadline must be strictly after creation and at most 30 days (2,592,000 s) later.
        // For createdAt 1000, endsAt 1000 fails, 1001 passes, and 2,593,000 is the last accepted
        // value.
        if (endsAt == null) return true
        val lifetime = endsAt - createdAt
        return lifetime in 1..MAX_LIFETIME_SECONDS
    }

    private fun parseUnsigned(value: String): Long? {
        if (value.isEmpty()) return null
        // Only plain digits are accepted, so "+5" and "-5", which toLongOrNull would take, are
        // rejected. Values above Long.MAX_VALUE still return null.
        if (!value.all { it in '0'..'9' }) return null
        return value.toLongOrNull()
    }

    /** Not blank, no surrounding whitespace, within the byte cap, no control or bidi characters. */
    fun isValidDisplayText(
        value: String,
        maxBytes: Int,
    ): Boolean {
        if (value.isBlank()) return false
        if (value.trim() != value) return false
        // The cap counts UTF-8 bytes, not chars. A 3-byte character uses 3 of the 1024 question
        // bytes.
        if (value.encodeToByteArray().size > maxBytes) return false
        // Bidi formatting marks are rejected with control characters so one label cannot reorder
        // the text displayed around it.
        return value.none { it.isControl() || it in BIDI_CONTROLS }
    }

    /**
     * This covers C0 controls, DEL and C1 controls. Surrogates are not controls, so emoji pairs
     * pass.
     */
    private fun Char.isControl(): Boolean = this < ' ' || (this.code in 0x7F..0x9F)
}
