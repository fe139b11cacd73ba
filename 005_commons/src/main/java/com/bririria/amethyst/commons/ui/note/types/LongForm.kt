/*
 * Renders a long-form article note as a card: a 16:9 cover image, bold title, grayed summary, an
 * author row with date and reading time, and up to three hashtag chips. RenderLongFormContent
 * casts the note's event and hands it to LongFormHeader. LongFormHeader derives the summary,
 * topics, reading minutes and publish time once per event, then passes them down to the image,
 * meta-row and chip composables. The cover falls back to a default header when there is no image
 * URL or loading fails. The reading-time estimate and the published-time filter are plain
 * functions, so they can be called outside composition.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.long_form_published
import com.bririria.amethyst.commons.resources.long_form_reading_minutes
import com.bririria.amethyst.commons.resources.preview_card_image_for
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.BaseUserPicture
import com.bririria.amethyst.commons.ui.note.NoteUsernameDisplay
import com.bririria.amethyst.commons.ui.note.WatchAuthor
import com.bririria.amethyst.commons.ui.note.elements.DefaultImageHeader
import com.bririria.amethyst.commons.ui.note.elements.DefaultImageHeaderBackground
import com.bririria.amethyst.commons.ui.note.elements.TimeAgo
import com.bririria.amethyst.commons.ui.note.elements.TimeAgoStyle
import com.bririria.amethyst.commons.ui.note.elements.ToggleableTimeAgoText
import com.bririria.amethyst.commons.ui.theme.font10SP
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.ui.theme.replyModifier
import com.bririria.amethyst.commons.ui.theme.size5dp
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip23LongContent.LongFormContentEvent

import kotlin.math.abs
import kotlin.math.max

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

@Composable
fun RenderLongFormContent(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Any other event type renders nothing, so callers can pass any note without checking its kind
    // first.
    val noteEvent = note.event as? LongFormContentEvent ?: return
    LongFormHeader(noteEvent, note, accountViewModel)
}

@Composable
fun LongFormHeader(
    noteEvent: LongFormContentEvent,
    note: Note,
    accountViewModel: AccountViewModel,
) {
    val image = noteEvent.image()
    val title = noteEvent.title()
    val summary =
        remember(noteEvent) {
            // A null or blank summary tag falls back to the first 200 characters of the content.
            // If the content is blank as well, the result is null and the summary block below is
            // skipped. For example, a summary of "  " with content "Hello world" shows "Hello
            // world".
            noteEvent.summary().takeIf { !it.isNullOrBlank() }
                ?: noteEvent.content.take(200).takeIf { it.isNotBlank() }
        }
    val topics =
        remember(noteEvent) {
            // Duplicates are removed before taking three, so repeats don't use up slots. The
            // comparison is case-sensitive: ["a","a","b","c"] gives ["a","b","c"], but "Art" and
            // "art" both stay.
            noteEvent.topics().distinct().take(3).toImmutableList()
        }
    // These values are keyed on the event instance, so the content is re-split into words only
    // when a different event arrives, not on every recomposition.
    val readingMinutes = remember(noteEvent) { estimateReadingMinutes(noteEvent.content) }
    val publishedAt = remember(noteEvent) { noteEvent.publishedAt() }

    Column(
        modifier = MaterialTheme.colorScheme.replyModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The cover sits outside the padded inner column, so it spans the full card width while
        // the text below gets 14dp side padding.
        LongFormCoverImage(image, note, accountViewModel)
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            if (summary != null) {
                Spacer(modifier = Modifier.padding(top = 6.dp))
                Text(
                    text = summary,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.grayText,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(modifier = Modifier.padding(top = 12.dp))
            AuthorMetaRow(note, publishedAt, readingMinutes, accountViewModel)
            if (topics.isNotEmpty()) {
                Spacer(modifier = Modifier.padding(top = 8.dp))
                LongFormTopicChips(topics)
            }
        }
    }
}

@Composable
private fun LongFormCoverImage(
    image: String?,
    note: Note,
    accountViewModel: AccountViewModel,
) {
    // Only the top corners are rounded, so the bottom edge meets the title area straight.
    val imageShape = RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp)
    // The same modifier is applied to the box, the loaded image, the loading background and the
    // error header. All four therefore share the 16:9 box and clip; for example, a 320dp-wide card
    // gets a 180dp-tall cover.
    val imageModifier =
        Modifier
            .fillMaxWidth()
            .aspectRatio(COVER_ASPECT_RATIO)
            .clip(imageShape)
    Box(modifier = imageModifier) {
        if (image != null) {
            MyAsyncImage(
                imageUrl = image,
                contentDescription = stringRes(Res.string.preview_card_image_for, image),
                contentScale = ContentScale.Crop,
                mainImageModifier = Modifier.fillMaxWidth(),
                loadedImageModifier = imageModifier,
                accountViewModel = accountViewModel,
                onLoadingBackground = { DefaultImageHeaderBackground(note, accountViewModel, imageModifier) },
                onError = { DefaultImageHeader(note, accountViewModel, imageModifier) },
            )
        } else {
            DefaultImageHeader(note, accountViewModel, imageModifier)
        }
    }
}

/**
 * Without a nav, the chips are plain labels with no click handling.
 */
@Composable
fun LongFormTopicChips(
    topics: ImmutableList<String>,
    nav: INav? = null,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(size5dp),
        verticalArrangement = Arrangement.spacedBy(size5dp),
    ) {
        topics.forEach { topic ->
            val chipModifier =
                if (nav != null) {
                    // The callback is remembered per nav and topic so clickable gets a stable
                    // lambda. The route is lowercased, so a chip showing "#Nostr" opens
                    // Route.Hashtag("nostr").
                    val onTap =
                        remember(nav, topic) {
                            { nav.nav(Route.Hashtag(topic.lowercase())) }
                        }
                    Modifier.clickable(onClick = onTap)
                } else {
                    Modifier
                }
            TopicChip(topic, chipModifier)
        }
    }
}

@Composable
fun LongFormDateAndReadingTime(
    note: Note,
    publishedAt: Long?,
    readingMinutes: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The published_at timestamp is shown when present; otherwise the time is taken from the
        // note itself.
        if (publishedAt != null) {
            TimeAgo(publishedAt)
        } else {
            TimeAgo(note)
        }
        MetaSeparator()
        ReadingTimeBadge(readingMinutes)
    }
}

/**
 * Returns `published_at` only when it differs from `created_at` by at least an hour;
 * otherwise, or when the tag is absent, returns `null`.
 */
fun publishedAtWorthShowing(
    publishedAt: Long?,
    createdAt: Long,
): Long? {
    // A missing tag yields null, so callers can pass the raw tag value straight in.
    if (publishedAt == null) return null
    // The difference is taken with abs, so the order of the two times doesn't matter; the unit is
    // seconds. With published 1000 and created 4000, the gap is 3000, which is under 3600, so the
    // result is null; with created 5000, the gap is 4000 and 1000 is returned.
    if (abs(publishedAt - createdAt) < 3_600L) return null
    return publishedAt
}

/**
 * Like [LongFormDateAndReadingTime] but prefixes a "Published" label with the
 * `published_at` timestamp.
 */
@Composable
fun LongFormPublishedAndReadingTime(
    publishedAt: Long?,
    readingMinutes: Int,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With no timestamp, the "Published" label, time and separator are all omitted and only
        // the reading-time badge remains.
        if (publishedAt != null) {
            Text(
                text = stringRes(Res.string.long_form_published),
                color = MaterialTheme.colorScheme.grayText,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.padding(start = 4.dp))
            ToggleableTimeAgoText(
                instant = publishedAt,
                style = TimeAgoStyle.Short,
                color = MaterialTheme.colorScheme.grayText,
                strStyle = MaterialTheme.typography.bodySmall.fontSize,
            )
            MetaSeparator()
        }
        ReadingTimeBadge(readingMinutes)
    }
}

@Composable
internal fun TopicChip(
    topic: String,
    modifier: Modifier = Modifier,
) {
    // The "#" is added only for display; the topic string itself stays bare. Padding comes after
    // background, so the tinted pill also covers the padding.
    Text(
        text = "#$topic",
        modifier =
            modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.grayText,
        fontSize = font10SP,
        fontWeight = FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun AuthorMetaRow(
    note: Note,
    publishedAt: Long?,
    readingMinutes: Int,
    accountViewModel: AccountViewModel,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The author picture is drawn through WatchAuthor's lambda, at 25dp.
        WatchAuthor(note, accountViewModel) { user: User ->
            BaseUserPicture(user, 25.dp, accountViewModel)
        }
        Spacer(modifier = Modifier.padding(start = 8.dp))
        // A weight with fill = false lets the name take at most the leftover width without
        // stretching. The separator and date then sit right after a short name, while a long name
        // is the part that gives way.
        NoteUsernameDisplay(note, Modifier.weight(1f, fill = false), MaterialTheme.colorScheme.onSurface, accountViewModel)
        MetaSeparator()
        // The inner date/reading row is the same public composable that other layouts can use on
        // their own.
        LongFormDateAndReadingTime(note, publishedAt, readingMinutes)
    }
}

@Composable
private fun MetaSeparator() {
    Text(
        text = " · ",
        color = MaterialTheme.colorScheme.grayText,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ReadingTimeBadge(minutes: Int) {
    // The clock icon has a null content description, so only the minutes text is announced.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            symbol = MaterialSymbols.Schedule,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.grayText,
        )
        Spacer(modifier = Modifier.padding(start = 4.dp))
        Text(
            text = stringRes(Res.string.long_form_reading_minutes, minutes),
            color = MaterialTheme.colorScheme.grayText,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

fun estimateReadingMinutes(content: String): Int {
    // Blank content short-circuits to one minute rather than zero.
    if (content.isBlank()) return 1
    // The split is on whitespace runs, and blank pieces are dropped. This matters because leading
    // whitespace produces an empty first element that must not count as a word.
    val words = content.split(Regex("\\s+")).count { it.isNotBlank() }
    // This is ceiling division: 225 words gives 1 minute, 226 gives (226+224)/225 = 2, and 450
    // gives 2.
    return max(1, (words + WORDS_PER_MINUTE - 1) / WORDS_PER_MINUTE)
}

/**
 * This is the divisor used by estimateReadingMinutes; changing it changes every displayed reading
 * time.
 */
private const val WORDS_PER_MINUTE = 225
/**
 * This is width over height, passed to aspectRatio, so height equals width × 9/16.
 */
private val COVER_ASPECT_RATIO = 16f / 9f
