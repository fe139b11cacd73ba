/*
 * Draws a group message as an optional channel banner above a text card, and builds that banner.
 * RenderRelayGroupMessage takes the first RelayGroupChannel among the note's gatherers and, if
 * there is one, draws RelayGroupChannelHeader before the card. The header shows either the
 * channel's display name or, for a DM channel, the other participant's observed name through
 * RelayGroupDmName. Both click targets go through INav: the whole row opens routeFor(channel), and
 * the relay chip opens the relay server route.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.nip29RelayGroups.ui.RelayNameChip
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.LocalDisplaySettings
import com.bririria.amethyst.commons.ui.theme.replyModifier
import com.bririria.amethyst.commons.ui.theme.StdVertSpacer
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.buzz.workspace.buzzParticipants
import com.bririria.quartz.buzz.workspace.isBuzzDm
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl

/**
 * NIP-29 group message: renders as a chat or text event with a clickable
 * channel-header banner above it. Tapping the banner navigates into the
 * channel; the chip next to the name shows the relay host.
 */
@Composable
fun RenderRelayGroupMessage(
    note: Note,
    makeItShort: Boolean,
    canPreview: Boolean,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Keyed on note alone, so the lookup reruns only when a different Note is passed. It does not
    // rerun when that note's gatherers change later. Gatherers of other types are skipped, and
    // only the first channel is used.
    val channel =
        remember(note) {
            note.getInGatherers().orEmpty().filterIsInstance<RelayGroupChannel>().firstOrNull()
        }

    // With no channel, both the header and its spacer are left out, and only the card below is
    // drawn.
    if (channel != null) {
        RelayGroupChannelHeader(
            channel = channel,
            modifier = MaterialTheme.colorScheme.replyModifier.padding(10.dp),
            accountViewModel = accountViewModel,
            nav = nav,
        )
        Spacer(StdVertSpacer)
    }

    // A note with no event returns here, so nothing appears below the header, although the header
    // may already have been drawn.
    val noteEvent = note.event ?: return
    // Chat events and every other event kind render as the text card.
    KindCardText(
        note = note,
        content = noteEvent.content,
        backgroundColor = backgroundColor,
        accountViewModel = accountViewModel,
        nav = nav,
        quotesLeft = quotesLeft,
        makeItShort = makeItShort,
        canPreview = canPreview,
    )
}

@Composable
fun RelayGroupChannelHeader(
    channel: RelayGroupChannel,
    modifier: Modifier = Modifier,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // For DM channels, show the other participant's name instead of the group name.
    val isDm =
        channel.event?.let { isBuzzDm(it) } ?: false
    // Keyed on channel only, so isDm and the account's pubkey are read once per channel. For a DM
    // whose participants are the user and one other key, that other key is picked. If no
    // participant differs from the user, or the event is null, the result is null and the group
    // name is shown instead.
    val dmOther =
        remember(channel) {
            if (isDm) {
                channel.event?.buzzParticipants()?.firstOrNull { it != accountViewModel.userProfile().pubkeyHex }
            } else {
                null
            }
        }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clickable(
                    onClick =
                        remember(nav, channel) {
                            { nav.nav(routeFor(channel)) }
                        },
                ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Seeding the robot with groupId.id keeps the fallback image the same for a given group
        // whether or not a picture loads.
        RobohashFallbackAsyncImage(
            robot = channel.groupId.id,
            model = channel.profilePicture(),
            contentDescription = channel.toBestDisplayName(),
            modifier = Modifier.size(28.dp).clip(CircleShape),
            loadProfilePicture = LocalDisplaySettings.current.showProfilePictures,
            loadRobohash = LocalDisplaySettings.current.loadRobohash,
        )
        // A DM name is shown only when another participant was found, so a DM with no other
        // participant falls through to the plain channel name.
        if (dmOther != null) {
            RelayGroupDmName(
                otherPubkey = dmOther,
                channel = channel,
                accountViewModel = accountViewModel,
                modifier = Modifier.weight(1f, fill = false),
            )
        } else {
            // weight with fill = false lets the name shrink and ellipsize on one line, so the
            // relay chip after it keeps its space in the row.
            Text(
                text = channel.toBestDisplayName(),
                modifier = Modifier.weight(1f, fill = false),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The chip shows the display form of the relay URL, while its click navigates with the
        // full relayUrl.url. It has its own onClick, separate from the row's channel navigation.
        RelayNameChip(
            name = channel.groupId.relayUrl.displayUrl(),
            onClick =
                remember(nav, channel) {
                    { nav.nav(Route.RelayGroupServer(channel.groupId.relayUrl.url)) }
                },
        )
    }
}

@Composable
private fun RelayGroupDmName(
    otherPubkey: String,
    channel: RelayGroupChannel,
    accountViewModel: AccountViewModel,
    modifier: Modifier,
) {
    val otherUser =
        remember(otherPubkey) {
            // Remembered per pubkey, so the cache lookup runs once for each participant rather
            // than on every recomposition.
            LocalCache.getOrCreateUser(otherPubkey)
        }
    val name by observeUserName(otherUser, accountViewModel)
    // Falls back to the channel's display name whenever the observed user name is blank.
    val text = name.ifBlank { channel.toBestDisplayName() }
    Text(text = text, modifier = modifier, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
}
