/*
 * Offers calendar paging in two forms: a header row with previous, today and next buttons, and a
 * modifier that turns a long enough horizontal swipe into the same previous or next call. Both
 * only call back, so which page is shown stays in the caller's state.
 */
package com.bririria.amethyst.commons.nip52Calendar.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_nav_today
import com.bririria.amethyst.commons.ui.stringRes

/** A calendar page's header: its [label] between the previous and next buttons, and a way back to today. */
@Composable
fun CalendarNavigationHeader(
    label: String,
    previousContentDescription: String,
    nextContentDescription: String,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrevious) { Icon(MaterialSymbols.AutoMirrored.keyboardArrowLeft, contentDescription = previousContentDescription) }
        // The label takes the spare width, which pushes the today and next buttons to the end of
        // the row.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = onToday) { Text(stringRes(Res.string.calendar_nav_today)) }
        IconButton(onClick = onNext) { Icon(MaterialSymbols.AutoMirrored.KeyboardArrowRight, contentDescription = nextContentDescription) }
    }
}

/** A horizontal swipe (or drag) of at least 80 dp: leftwards shows the [next] page, rightwards the [previous] one. */
fun Modifier.calendarSwipeNavigation(
    focusKey: Any,
    next: () -> Unit,
    previous: () -> Unit,
): Modifier =
    pointerInput(focusKey) {
        // Running total of horizontal movement in pixels for the current gesture, reset at each
        // drag start. It lives inside the pointerInput block, so a new focusKey restarts the block
        // and starts it again at zero.
        var dragged = 0f
        // The decision waits until the drag ends. At density 2.0 the 80 dp threshold is 160 px, so
        // a drag totalling -200 px calls next, one of +170 px calls previous, and anything between
        // -160 and 160 px does nothing.
        detectHorizontalDragGestures(
            onDragStart = { dragged = 0f },
            onDragEnd = {
                val threshold = 80.dp.toPx()
                if (dragged <= -threshold) next() else if (dragged >= threshold) previous()
            },
        ) { _, amount -> dragged += amount }
    }
