/*
 * Renders a music-track note as a row with the cover, title, artist, explicit badge and length,
 * followed by chips for its topics unless the view is shortened. RenderMusicTrack reads every
 * value from the note's event and draws nothing when that event is not a MusicTrackEvent.
 * MusicTrackCover shows TrackCoverPlaceholder both when no URL can be found and when the image
 * fails to load, and the placeholder has the same 64dp rounded square as a loaded cover.
 * formatTrackDuration turns the event's length in seconds into the clock text shown beside the
 * badge.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.music_explicit
import com.bririria.amethyst.commons.resources.music_track_cover
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.music.track.MusicTrackEvent

/** A music track (kind 31337): cover, title, artist, the explicit badge and length, its genres. */
@Composable
fun RenderMusicTrack(
    note: Note,
    makeItShort: Boolean,
    canPreview: Boolean,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Any other event kind returns before any layout is emitted, so the note renders empty instead
    // of failing.
    val event = note.event as? MusicTrackEvent ?: return
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The cover appears only when canPreview is set. Passing null as the URL makes
        // MusicTrackCover take the event's own image.
        if (canPreview) MusicTrackCover(null, note, accountViewModel)
        // weight(1f) gives the text column all the width the cover leaves over, so a long title
        // wraps and then ellipsizes instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Without a title, the event's d tag stands in as the heading.
            Text(event.title() ?: event.dTag(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // When there is no artist, the line is left out entirely instead of taking up an empty
            // row.
            event.artist()?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The badge and the duration share one small row, and each is emitted only when
                // the event has it.
                if (event.isExplicit()) ExplicitBadge()
                event.duration()?.let { Text(formatTrackDuration(it), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
    // The topic chips are emitted after the Row, not inside it, so they sit below the cover and
    // text block.
    val topics = event.topics()
    // A shortened view skips the chips, and an empty topic list skips the FlowRow altogether.
    if (!makeItShort && topics.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Emits one chip per topic, in the order the event lists them, wrapping onto new lines
            // as needed.
            topics.forEach { TopicChip(it) }
        }
    }
}

/** The track's cover ([imageUrl], else its event's `image`), or the placeholder without one or when it fails. */
@Composable
fun MusicTrackCover(
    imageUrl: String?,
    note: Note,
    accountViewModel: AccountViewModel,
) {
    // A safe cast: a note that is not a track still gets a cover when imageUrl is given, with
    // event left null.
    val event = note.event as? MusicTrackEvent
    // An explicit imageUrl wins over the event's image field.
    val url = imageUrl ?: event?.image()
    // With no URL at all, the placeholder is drawn and nothing is loaded.
    if (url == null) return TrackCoverPlaceholder()
    // The accessibility description is built from the track title. A failed load draws the same
    // placeholder that a missing URL gets.
    MyAsyncImage(
        imageUrl = url,
        contentDescription = stringRes(Res.string.music_track_cover, event?.title() ?: ""),
        contentScale = ContentScale.Crop,
        mainImageModifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)),
        accountViewModel = accountViewModel,
        onError = { TrackCoverPlaceholder() },
    )
}

/** A square with a note symbol where a cover is missing. */
@Composable
fun TrackCoverPlaceholder() {
    // The faint 6% onSurface tint marks the empty square without competing with real covers.
    Box(
        Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(MaterialSymbols.Headphones, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The mark of a track with explicit lyrics. */
@Composable
fun ExplicitBadge() {
    // The colours are inverted (an onSurfaceVariant fill with surface-coloured text), so the label
    // reads as a solid tag.
    Text(
        stringRes(Res.string.music_explicit),
        modifier = Modifier.clip(RoundedCornerShape(3.dp)).background(MaterialTheme.colorScheme.onSurfaceVariant).padding(horizontal = 4.dp),
        color = MaterialTheme.colorScheme.surface,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** A length in seconds as `m:ss`, or `h:mm:ss` from an hour on. */
fun formatTrackDuration(seconds: Int): String {
    // Whole hours, for example 3725 gives 1.
    val h = seconds / 3600
    // Minutes left after the hours: 3725 % 3600 = 125, and 125 / 60 = 2.
    val m = seconds % 3600 / 60
    // Seconds within the minute: 3725 % 60 = 5.
    val s = seconds % 60
    // 3725 gives "1:02:05". 185 has no hours, so it gives "3:05", with the minutes unpadded and
    // the seconds padded.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
