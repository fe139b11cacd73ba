/*
 * Renders a single-day agenda from the calendar view model's map of notes keyed by epoch day.
 * CalendarDayView reads the visible day and its list state from the model, then picks, sorts and
 * lays out that day's notes under a navigation header. Each note becomes a DayRow, which derives
 * its time label and "day N of M" marker from the note's appointment view and local day range. The
 * swipe gestures, the header arrows and the Today button all move through the model's visible day,
 * and that change drives recomposition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.nip52Calendar.appointmentView
import com.bririria.amethyst.commons.model.nip52Calendar.calendarLocalDayKeyRange
import com.bririria.amethyst.commons.nip52Calendar.ui.CalendarNavigationHeader
import com.bririria.amethyst.commons.nip52Calendar.ui.calendarSwipeNavigation
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_all_day
import com.bririria.amethyst.commons.resources.calendar_continues
import com.bririria.amethyst.commons.resources.calendar_day_of_total
import com.bririria.amethyst.commons.resources.calendar_nav_next_day
import com.bririria.amethyst.commons.resources.calendar_nav_previous_day
import com.bririria.amethyst.commons.search.calendar.LocalClock
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.layouts.rememberFeedContentPadding
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.note.rememberTimeOfDayFormatter
import com.bririria.amethyst.commons.ui.theme.FeedPadding
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * One-day agenda: a swipe-navigable list of the day's appointments sorted
 * by start time, with an empty state.
 */
@Composable
fun CalendarDayView(model: CalendarsViewModel, accountViewModel: AccountViewModel, nav: INav) {
    val byDay by model.eventsByDay.collectAsStateWithLifecycle()
    val day = model.visibleEpochDay
    val visibleDate = model.visibleDate
    // A day with no entry in the map yields an empty list, which leads to the empty-state item
    // below.
    val events = byDay[visibleDate.daysFromEpoch()].orEmpty()
    // Notes without an appointment view or start time sort last through Long.MAX_VALUE. sortedBy
    // is stable, so equal starts keep the map's order. The sort reruns only when the events list
    // changes.
    val sorted = remember(events) { events.sortedBy { appointmentView(it)?.startSeconds ?: Long.MAX_VALUE } }
    // The list state comes from the model rather than being remembered here, so the scroll
    // position is kept outside this composable.
    val state = model.dayListState
    val padding = rememberFeedContentPadding(FeedPadding)

    // The swipe modifier is keyed on the visible day, and each swipe shifts the day by exactly one
    // in either direction.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .calendarSwipeNavigation(
                focusKey = day,
                next = { model.shiftDays(1) },
                previous = { model.shiftDays(-1) },
            ),
        state = state,
        contentPadding = padding,
    ) {
        // The header uses a fixed string key, so its key stays apart from the note id keys used
        // for the rows.
        item(key = "day-nav") {
            val labelDate = LocalClock.startOfDay(visibleDate)
            // The Today button writes today's epoch day straight to the model instead of shifting
            // it relative to the current day.
            CalendarNavigationHeader(
                label = formatLongDate(labelDate),
                previousContentDescription = stringRes(Res.string.calendar_nav_previous_day),
                nextContentDescription = stringRes(Res.string.calendar_nav_next_day),
                onPrevious = { model.shiftDays(-1) },
                onNext = { model.shiftDays(1) },
                onToday = { model.visibleEpochDay = LocalClock.today().daysFromEpoch() },
            )
        }
        // Both branches test the unsorted list, which has the same size as the sorted one.
        if (events.isEmpty()) {
            item(key = "day-empty") { CalendarDayEmptyContent() }
        } else {
            // LazyColumn needs unique item keys, so the day's list must not hold the same note id
            // twice.
            items(sorted, key = { it.idHex }) { note ->
                DayRow(
                    note = note,
                    visibleEpochDay = day,
                    onClick = { nav.nav(Route.Note(note.idHex)) },
                )
            }
        }
    }
}

@Composable
private fun DayRow(
    note: Note,
    visibleEpochDay: Long,
    onClick: () -> Unit,
) {
    // Notes that have no appointment view still take a keyed list slot but draw nothing.
    val view = appointmentView(note) ?: return
    val coveredDays = calendarLocalDayKeyRange(note)
    // The marker appears only when the note spans more than one local day. For example, a range of
    // 19000..19002 viewed on day 19001 gives (2, 3). A range whose first and last day are equal
    // gives null.
    val dayOfTotal =
        if (coveredDays != null && coveredDays.last > coveredDays.first) {
            (visibleEpochDay - coveredDays.first + 1).toInt() to (coveredDays.last - coveredDays.first + 1).toInt()
        } else {
            null
        }
    val startSeconds = view.startSeconds
    val timeFormatter = rememberTimeOfDayFormatter()
    // Checks run in order: all-day events first, then a timed event viewed after its first covered
    // day shows "continues", then the formatted start time. With no start time the label is a
    // dash. When the range is null, the elvis falls back to the visible day, so the comparison is
    // false.
    val timeLabel =
        when {
            view.isAllDay -> stringRes(Res.string.calendar_all_day)
            // Multi-day timed event, not starting on the visible day.
            startSeconds != null && visibleEpochDay > (coveredDays?.first ?: visibleEpochDay) ->
                stringRes(Res.string.calendar_continues)

            startSeconds != null -> formatTimeOfDay(startSeconds, timeFormatter)
            else -> "—"
        }
    // clickable comes before padding, so the tap area includes the vertical padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 72dp width keeps titles lined up across rows whatever the label length.
        Text(
            text = timeLabel,
            modifier = Modifier.width(72.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The accent bar has a fixed 40dp height and does not stretch with the text beside it.
        Box(
            modifier =
                Modifier
                    .width(3.dp)
                    .height(40.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)),
        )
        // Title, day marker and location are each optional, and any null one is left out without
        // leaving a gap.
        Column(modifier = Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            view.title?.let {
                Text(
                    it,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // The pair destructures into the current day index and the total span in days.
            dayOfTotal?.let { (day, total) ->
                Text(
                    text = stringRes(Res.string.calendar_day_of_total, day, total),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            view.location?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
