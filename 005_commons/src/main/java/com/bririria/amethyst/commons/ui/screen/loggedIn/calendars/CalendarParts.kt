package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.nip52Calendar.FollowsGoing
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_day_empty
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent
import kotlinx.coroutines.flow.FlowCollector
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** What the day agenda shows on a day without events. */
@Composable
fun CalendarDayEmptyContent() {
    Text(
        stringRes(Res.string.calendar_day_empty),
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The local date of [epochSeconds], written out in the reader's locale ("Tuesday, December 15, 2026"). */
fun formatLongDate(epochSeconds: Long): String =
    DateTimeFormatter
        .ofLocalizedDate(FormatStyle.FULL)
        .withLocale(Locale.getDefault())
        .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))

/** The local time of day of [epochSeconds], by [formatter]. */
fun formatTimeOfDay(
    epochSeconds: Long,
    formatter: DateTimeFormatter,
): String = formatter.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))

/** The notes of [feedNotes] whose address is one of [calendarAddresses]. */
fun applyCalendarFilter(
    feedNotes: List<Note>,
    calendarAddresses: Set<Address>,
): List<Note> = feedNotes.filter { (it as? com.bririria.amethyst.commons.model.AddressableNote)?.address in calendarAddresses }

/** The user's collections by title (case aside), then by `d` tag. */
class OwnCalendarsComparator : Comparator<Note> {
    override fun compare(
        a: Note,
        b: Note,
    ): Int = compareValuesBy(a, b, { titleOf(it).lowercase() }, { (it.event as? CalendarCollectionEvent)?.dTag().orEmpty() })

    private fun titleOf(note: Note) = (note.event as? CalendarCollectionEvent)?.title().orEmpty()
}

/** Emits, for each version of a calendar event's note, the followed users going to that event. */
internal class FollowsGoingCollector(
    private val downstream: FlowCollector<FollowsGoing>,
    private val model: CalendarsViewModel,
) : FlowCollector<Note?> {
    override suspend fun emit(value: Note?) {
        val address = (value as? com.bririria.amethyst.commons.model.AddressableNote)?.address
        downstream.emit(FollowsGoing(model.followsGoing.value.going.filterKeys { it == address }))
    }
}
