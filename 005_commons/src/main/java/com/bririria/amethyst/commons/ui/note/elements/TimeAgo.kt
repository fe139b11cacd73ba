package com.bririria.amethyst.commons.ui.note.elements

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.note.BaseUserPicture
import com.bririria.amethyst.commons.ui.note.DateTimeStyle
import com.bririria.amethyst.commons.ui.note.WatchAuthor
import com.bririria.amethyst.commons.ui.note.formatDateTime
import com.bririria.amethyst.commons.ui.note.rememberTimeAgoLabels
import com.bririria.amethyst.commons.ui.note.timeAgoWith
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** How a time shows: short as "5m" / "Mar 3", full as the local date and time. */
enum class TimeAgoStyle {
    Short,
    Full,
}

/** How long ago [time] (epoch seconds) was, in a small gray label. */
@Composable
fun TimeAgo(time: Long) {
    val labels = rememberTimeAgoLabels()
    Text(
        text = timeAgoWith(time, labels, ""),
        color = MaterialTheme.colorScheme.grayText,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** How long ago [note] was created; nothing while its event is not loaded. */
@Composable
fun TimeAgo(note: Note) {
    val createdAt = note.event?.createdAt ?: return
    TimeAgo(createdAt)
}

/** A time ago label that switches between [style] and the other style when tapped. */
@Composable
fun ToggleableTimeAgoText(
    instant: Long,
    style: TimeAgoStyle,
    color: Color,
    strStyle: TextUnit,
) {
    var shown by remember(style) { mutableStateOf(style) }
    val labels = rememberTimeAgoLabels()
    val text =
        when (shown) {
            TimeAgoStyle.Short -> timeAgoWith(instant, labels, "")
            TimeAgoStyle.Full -> formatDateTime(instant * 1000, DateTimeStyle.MEDIUM, DateTimeStyle.SHORT)
        }
    Text(
        text = text,
        modifier = Modifier.clickable { shown = if (shown == TimeAgoStyle.Short) TimeAgoStyle.Full else TimeAgoStyle.Short },
        color = color,
        fontSize = strStyle,
        maxLines = 1,
    )
}

/** Two colors taken from [pubKeyHex], so each author's default header keeps its own hue. */
private fun headerColors(pubKeyHex: String?): List<Color> {
    val hash = (pubKeyHex ?: "").hashCode()
    val hue = ((hash ushr 1) % 360).toFloat()
    return listOf(Color.hsl(hue, 0.45f, 0.55f), Color.hsl((hue + 40f) % 360f, 0.45f, 0.35f))
}

/** The background of a cover that is loading or missing, tinted by the note's author. */
@Composable
fun DefaultImageHeaderBackground(
    note: Note,
    accountViewModel: AccountViewModel,
    modifier: Modifier,
) {
    val colors = remember(note.author?.pubkeyHex) { headerColors(note.author?.pubkeyHex ?: note.event?.pubKey) }
    Box(modifier.background(Brush.linearGradient(colors)))
}

/** The cover of a note without an image: the author's tinted background and picture. */
@Composable
fun DefaultImageHeader(
    note: Note,
    accountViewModel: AccountViewModel,
    modifier: Modifier,
) {
    Box(contentAlignment = Alignment.Center) {
        DefaultImageHeaderBackground(note, accountViewModel, modifier)
        WatchAuthor(note, accountViewModel) { author ->
            BaseUserPicture(author, 64.dp, accountViewModel, Modifier.size(64.dp))
        }
    }
}
