package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_heard_played
import com.bririria.amethyst.commons.resources.drss_heard_resume_at
import com.bririria.amethyst.commons.resources.drss_listen_plays
import com.bririria.amethyst.commons.resources.drss_listen_time_left
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.allGoodColor
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.drss.listenProgress.DrssListenProgress
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.nip92IMeta.imetas

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/** The episode audio from an `imeta` tag — the url plus its mime type (from the `m` field when the publisher set it). */
data class EpisodeAudio(
    val url: String,
    val mimeType: String?,
)

private val AUDIO_EXTENSIONS = listOf(".mp3", ".m4a", ".aac", ".ogg", ".opus", ".wav", ".flac")

/**
 * The episode's audio from its `imeta` tags, or null when there is none. A tag counts when its mime type is
 * `audio/...`, or, without a mime type, when its url ends in a known audio extension.
 */
fun Event.episodeAudio(): EpisodeAudio? =
    imetas().firstNotNullOfOrNull { meta ->
        val mime = meta.properties["m"]?.firstOrNull()
        /**
         * The query string is dropped and case folded before the extension test, so "Ep1.MP3?t=30"
         * counts as ".mp3".
         */
        val path = meta.url.substringBefore('?').lowercase()
        when {
            mime != null && mime.startsWith("audio/") -> EpisodeAudio(meta.url, mime)
            // The extension check applies only when no mime type is set, so a tag with a non-audio
            // mime type is skipped even if its url ends in ".mp3". The first qualifying tag wins.
            mime == null && AUDIO_EXTENSIONS.any { path.endsWith(it) } -> EpisodeAudio(meta.url, mime)
            else -> null
        }
    }

/**
 * The signed-in listener's own progress for this episode, live — re-read whenever the progress note
 * or the progress version changes.
 */
@Composable
fun observeMyListening(
    episode: AddressableNote,
    accountViewModel: AccountViewModel,
): State<DrssListenProgress?> {
    val drss = accountViewModel.account.drss
    val address = episode.address
    val flow =
        remember(address) {
            // Either source emitting triggers a fresh progressOf read. The emitted values
            // themselves are ignored. The flow is rebuilt only when the address changes.
            merge(
                drss.progressNote(episode.address).flow().metadata.stateFlow, // keeps the progress note observed
                drss.progressVersion,
            ).map { drss.progressOf(episode.address) }
        }
    // Seeding with the current progress lets the first frame show the badge without waiting for an
    // emission.
    return flow.collectAsStateWithLifecycle(initialValue = drss.progressOf(episode.address))
}

/**
 * The "heard this episode" badge: once the signed-in listener has played it, shows their position or
 * the completed/plays mark. Hidden when there's no progress.
 */
@Composable
fun DrssHeardBadge(
    note: AddressableNote,
    event: LongFormContentEvent,
    accountViewModel: AccountViewModel,
    modifier: Modifier = Modifier,
) {
    // Only episodes with audio can have played progress — skip the flow/observer for the rest.
    val isListenable = remember(event) { event.episodeAudio() != null }
    // This returns before observeMyListening is called, so episodes without audio never subscribe
    // to progress updates.
    if (!isListenable) return

    val myProgress by observeMyListening(note, accountViewModel)
    myProgress?.let { progress -> DrssHeardBadge(progress, modifier) }
}

/**
 * The stateless half for hosts with [progress] already in hand. Renders nothing unless there is real
 * resume info — a position or a play/completion.
 */
@Composable
fun DrssHeardBadge(
    progress: DrssListenProgress,
    modifier: Modifier = Modifier,
) {
    val position = progress.position()
    // A zero or negative duration is treated as unknown. This keeps the bar's division from using
    // a zero denominator and falls back to the "resume at" text.
    val durationSeconds = progress.durationInSeconds()?.takeIf { it > 0 }
    // An explicit play count of one or more wins. Otherwise a completion timestamp alone counts as
    // one play. A count of 0 with a completion still yields 1.
    val plays = progress.plays()?.toInt()?.takeIf { it > 0 } ?: progress.completedAt()?.let { 1 }
    // With no positive position and no plays, nothing is rendered, not even an empty Row.
    if ((position == null || position <= 0) && plays == null) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (position != null && position > 0) {
            Icon(
                symbol = MaterialSymbols.Headphones,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            if (durationSeconds != null) {
                Box(
                    modifier =
                        Modifier
                            .width(56.dp)
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)),
                ) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth((position.toFloat() / durationSeconds).coerceIn(0f, 1f))
                                .height(4.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary),
                    )
                }
                Text(
                    text = stringRes(Res.string.drss_listen_time_left, formatListenClock((durationSeconds - position).coerceAtLeast(0))),
                    color = MaterialTheme.colorScheme.grayText,
                    style = MaterialTheme.typography.labelMedium,
                )
            } else {
                Text(
                    text = stringRes(Res.string.drss_heard_resume_at, formatListenClock(position)),
                    color = MaterialTheme.colorScheme.grayText,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        if (plays != null) {
            Icon(
                symbol = MaterialSymbols.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.allGoodColor,
            )
            Text(
                text =
                    if (plays > 1) {
                        pluralStringRes(Res.plurals.drss_listen_plays, plays, plays)
                    } else {
                        stringRes(Res.string.drss_heard_played)
                    },
                color = MaterialTheme.colorScheme.allGoodColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** `h:mm:ss` / `m:ss` with no leading zero on the leading field. */
fun formatListenClock(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = (seconds % 60).toString().padStart(2, '0')
    // For example, 3725 gives "1:02:05" and 125 gives "2:05". Minutes are zero-padded only when
    // hours are shown.
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$s" else "$m:$s"
}
