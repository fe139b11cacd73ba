package com.bririria.amethyst.commons.ui.search

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import com.bririria.amethyst.commons.search.ActivePicker
import com.bririria.amethyst.commons.search.QuerySerializer
import com.bririria.amethyst.commons.search.SearchQuery
import com.bririria.amethyst.commons.search.SearchToken
import com.bririria.amethyst.commons.search.calendar.SearchDate
import com.bririria.quartz.nip19Bech32.entities.NPub
import java.time.LocalDate
import java.time.YearMonth

/** A person the people picker offers. */
@Immutable
data class PersonCandidate(
    val pubkeyHex: String,
    val name: String,
)

/** A relay group the group picker offers. */
@Immutable
data class GroupCandidate(
    val id: String,
    val name: String,
)

/**
 * The text of the tokenized search field and the picker its cursor opens: a `from:`, `in:`,
 * `kind:`, `since:` or `until:` word under the cursor opens the matching picker while the field
 * has focus. Picking replaces that word with the full token and a space.
 */
@Stable
class SearchFieldState(
    initialText: String = "",
) {
    val textState = TextFieldState(initialText)
    private var focused by mutableStateOf(false)

    /** The calendar picker's highlighted day, moved with the arrow keys; null until moved. */
    var calendarCursor by mutableStateOf<SearchDate?>(null)
        private set
    private var shownMonth by mutableStateOf<YearMonth?>(null)

    val cursor: Int get() = textState.selection.end

    val activePicker: ActivePicker?
        get() = if (focused) ActivePicker.at(textState.text, cursor) else null

    /** The query the text stands for. */
    fun query(): SearchQuery = QuerySerializer.parse(textState.text.toString())

    fun onFocusChanged(isFocused: Boolean) {
        focused = isFocused
    }

    /** The month the calendar shows: as stepped, else the cursor's, else the typed day's, else this month. */
    fun calendarMonth(token: SearchToken): YearMonth =
        shownMonth
            ?: calendarCursor?.let { YearMonth.of(it.year, it.month) }
            ?: SearchDate.parse(token.partial)?.let { YearMonth.of(it.year, it.month) }
            ?: YearMonth.now()

    fun stepMonth(
        token: SearchToken,
        delta: Int,
    ) {
        shownMonth = calendarMonth(token).plusMonths(delta.toLong())
    }

    /** Moves the calendar cursor by [days], starting from the typed day or today. */
    fun moveCalendarCursor(
        token: SearchToken,
        days: Int,
    ) {
        val from = calendarCursor ?: SearchDate.parse(token.partial) ?: LocalDate.now().let { SearchDate(it.year, it.monthValue, it.dayOfMonth) }
        val moved = from.plusDays(days.toLong())
        calendarCursor = moved
        shownMonth = YearMonth.of(moved.year, moved.month)
    }

    fun pickDay(
        picker: ActivePicker.Calendar,
        ymd: String,
    ) {
        calendarCursor = null
        shownMonth = null
        replace(picker.token, ymd)
    }

    fun pickPerson(
        picker: ActivePicker.People,
        pubkeyHex: String,
    ) = replace(picker.token, NPub.create(pubkeyHex))

    fun pickGroup(
        picker: ActivePicker.Group,
        id: String,
    ) = replace(picker.token, id)

    fun pickKind(
        picker: ActivePicker.Kind,
        alias: String,
    ) = replace(picker.token, alias)

    private fun replace(
        token: SearchToken,
        value: String,
    ) {
        textState.edit {
            val end = token.end.coerceAtMost(length)
            val next = if (end < length && this.charAt(end) == ' ') "" else " "
            replace(token.start, end, token.prefix + value + next)
            // The cursor goes after the space that follows the picked token.
            selection = TextRange((token.start + token.prefix.length + value.length + 1).coerceAtMost(length))
        }
    }
}
