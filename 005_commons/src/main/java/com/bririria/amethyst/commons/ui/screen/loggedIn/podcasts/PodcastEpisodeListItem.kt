/*
 * Renders one podcast episode note as a tappable list card. It returns early, drawing nothing,
 * unless the note carries an event that is a PodcastEpisode. It reads the episode fields once per
 * event, then builds an optional meta line from season, episode number and relative date. It
 * stacks the meta line, title, description, media player and ReactionsRow in a column, and leaves
 * out any part whose data is missing. Tapping the card asks routeFor for a route and navigates
 * only when one is returned.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.podcasts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.podcast_episode_number
import com.bririria.amethyst.commons.resources.podcast_season
import com.bririria.amethyst.commons.resources.podcast_season_episode
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.ReactionsRow
import com.bririria.amethyst.commons.ui.note.rememberTimeAgoLabels
import com.bririria.amethyst.commons.ui.note.timeAgoWith
import com.bririria.amethyst.commons.ui.note.platform.PodcastEpisodeAudioPlayer
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.ui.theme.size5dp
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.podcasts.PodcastAudio
import com.bririria.quartz.podcasts.PodcastEpisode

/**
 * Built once at file level, so every card passes the same clip modifier to the player rather than
 * making a new one on each composition.
 */
private val PLAYER_SHAPE: Modifier = Modifier.clip(RoundedCornerShape(12.dp))

/**
 * List card for a podcast episode: season/episode and date line, title,
 * description preview, and an in-list audio player (PodcastEpisodeAudioPlayer).
 * Tapping the card navigates to the note's route via routeFor.
 */
@Composable
fun PodcastEpisodeListItem(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A note whose event is not yet loaded, or is another kind of event, gives an empty composable
    // and no placeholder.
    val event: Event = note.event ?: return
    val episode = event as? PodcastEpisode ?: return

    // Each field is cached with the event as the key, so it is parsed again only when a different
    // event instance arrives.
    val title = remember(event) { episode.episodeTitle() }
    val description = remember(event) { episode.episodeDescription() }
    // Uses the first audio entry when there is one and falls back to the video entry, so an
    // episode with only video still gets a player.
    val media: PodcastAudio? =
        remember(event) { episode.episodeAudio().firstOrNull() ?: episode.episodeVideo() }
    val image = remember(event) { episode.episodeImage() }
    val season = remember(event) { episode.episodeSeason() }
    val episodeNumber = remember(event) { episode.episodeNumber() }
    val labels = rememberTimeAgoLabels()
    val dateStr = remember(event, labels) { timeAgoWith(event.createdAt, labels, "") }

    // Picks the most specific label. Season 2 with episode 5 uses the combined string. Episode 5
    // with no season uses the episode-only string. A season with no episode uses the season
    // string. Neither gives null.
    val seasonEpisodeLabel =
        when {
            season != null && episodeNumber != null ->
                stringRes(Res.string.podcast_season_episode, season, episodeNumber)
            episodeNumber != null ->
                stringRes(Res.string.podcast_episode_number, episodeNumber)
            season != null ->
                stringRes(Res.string.podcast_season, season)
            else -> null
        }

    // Null or blank parts are dropped before joining, so " · " appears only when both a label and
    // a date exist. With neither, the result is an empty string.
    val metaLine =
        listOfNotNull(seasonEpisodeLabel, dateStr.ifBlank { null })
            .joinToString(" · ")

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Because clickable comes before padding, the padded area is also tappable. A
                    // null route makes the tap do nothing.
                    routeFor(note, accountViewModel.account)?.let { nav.nav(it) }
                }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(size5dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Hides the meta row completely when neither a label nor a date is available, so it takes
        // up no spacing.
        if (metaLine.isNotBlank()) {
            Text(
                text = metaLine,
                color = MaterialTheme.colorScheme.grayText,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (description != null) {
            Text(
                text = description,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.grayText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An episode with neither audio nor video shows no player.
        if (media != null) {
            PodcastEpisodeAudioPlayer(
                audio = media,
                note = note,
                title = title,
                imageUrl = image,
                shape = PLAYER_SHAPE,
                accountViewModel = accountViewModel,
            )
        }
        ReactionsRow(note, showReplyCount = true, addTopPadding = false, null, accountViewModel, nav)
    }
}
