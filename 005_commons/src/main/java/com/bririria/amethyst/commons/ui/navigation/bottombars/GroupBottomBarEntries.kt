/*
 * Resolves each kind of bottom-bar entry into a GroupEntryDisplay (label, robohash seed, optional
 * image model and route) during composition, and draws that result as a round avatar.
 * rememberGroupEntryDisplay picks a resolver by entry type and returns null for BuiltIn and
 * Favorite entries. Public chats and relay groups take their channel from LocalCache, may register
 * a metadata subscription, and collect the channel's metadata flow, so the label and picture
 * recompose when metadata arrives. Relay servers read relay info, and Concord entries collect the
 * session revision and then the community state of the matching session. Each label falls back
 * from a non-blank fetched name to a list name or an id-based value.
 */
package com.bririria.amethyst.commons.ui.navigation.bottombars

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.ChannelState
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.BottomBarEntry
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip11RelayInfo.loadRelayInfo
import com.bririria.amethyst.commons.model.nip28PublicChats.PublicChatChannel
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.relayClient.reqCommand.channel.ChannelFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.concord_home_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.platform.rememberConcordImageModel
import com.bririria.amethyst.commons.ui.screen.LocalDisplaySettings
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ConcordCommunityState
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Platform-neutral description of how a [BottomBarEntry] group should be presented
 * in the bottom navigation: a label, a robohash seed (usually the channel id),
 * a profile-picture url, and the [Route] to navigate to when tapped.
 */
data class GroupEntryDisplay(
    val label: String,
    val robotSeed: String,
    val model: String?,
    val route: Route,
)

/**
 * Takes the label and picture from the live channel, while the seed and route always use the raw
 * channelId, so the tab identity stays stable before metadata loads.
 */
@Composable
fun rememberPublicChatEntryDisplay(
    entry: BottomBarEntry.PublicChat,
    accountViewModel: AccountViewModel,
    subscribe: Boolean = true,
): GroupEntryDisplay {
    /**
     * Keyed on channelId, so the cache lookup runs once per id and the same channel object is
     * reused across recompositions.
     */
    val del = remember(entry.channelId) { LocalCache.getOrCreatePublicChatChannel(entry.channelId) }
    /**
     * A null metadata state, or one whose channel is not a PublicChatChannel, falls back to the
     * cached channel, so liveChannel is never null here.
     */
    val liveChannel =
        observeChannelMetadata(del, accountViewModel, subscribe).value
            ?.channel as? PublicChatChannel
            ?: del
    return GroupEntryDisplay(
        label = liveChannel.toBestDisplayName(),
        robotSeed = entry.channelId,
        model = liveChannel.profilePicture(),
        route = Route.PublicChatChannel(entry.channelId),
    )
}

/**
 * Builds the label from the group metadata name first, then the name stored in the account's
 * joined relay-group list, then the bare groupId.
 */
@Composable
fun rememberRelayGroupEntryDisplay(
    entry: BottomBarEntry.RelayGroup,
    accountViewModel: AccountViewModel,
    subscribe: Boolean = true,
): GroupEntryDisplay {
    // normalizeOrNull yields null for a URL it cannot normalize. In that case there is no cached
    // channel, no subscription and no picture, and only the list name or groupId can supply the
    // label.
    val normalizedRelayUrl = remember(entry.relayUrl) { RelayUrlNormalizer.normalizeOrNull(entry.relayUrl) }
    val del =
        remember(entry.groupId, normalizedRelayUrl) {
            // The cache key pairs the group id with the normalized relay URL.
            normalizedRelayUrl?.let { LocalCache.getOrCreateRelayGroupChannel(GroupId(entry.groupId, it)) }
        }
    val liveChannel =
        observeChannelMetadataOrNull(del, accountViewModel, subscribe).value
            ?.channel as? RelayGroupChannel
            ?: del
    // Blank names count as missing, so an empty metadata name still lets the list name through.
    val metaName = liveChannel?.event?.name()?.takeIf { it.isNotBlank() }
    val joined by accountViewModel.account.relayGroupList.liveRelayGroupList
        .collectAsStateWithLifecycle()
    // Matches on both groupId and the relayUrl exactly as stored in the entry, not the normalized
    // form. The lookup is recomputed whenever the joined list or the entry changes.
    val listName =
        remember(joined, entry) {
            joined
                .firstOrNull { it.groupId == entry.groupId && it.relayUrl == entry.relayUrl }
                ?.name
                ?.takeIf { it.isNotBlank() }
        }
    // Example: metadata name "" and list name "Dev" give the label "Dev". With neither available,
    // the label is entry.groupId.
    return GroupEntryDisplay(
        label = metaName ?: listName ?: entry.groupId,
        robotSeed = entry.groupId,
        model = liveChannel?.profilePicture(),
        route = Route.RelayGroup(entry.groupId, entry.relayUrl),
    )
}

/**
 * Relay servers have no channel, so no subscription flag is taken. The label and icon come only
 * from relay info.
 */
@Composable
fun rememberRelayServerEntryDisplay(
    entry: BottomBarEntry.RelayServer,
    accountViewModel: AccountViewModel,
): GroupEntryDisplay {
    // Pinned relays resolve their label/icon from NIP-11 info. `icon` may be
    // null/blank, in which case the renderer falls back to the robohash on [relayUrl].
    val normalized = remember(entry.relayUrl) { RelayUrlNormalizer.normalizeOrNull(entry.relayUrl) }
    // Uses the normalized URL's display form, or the raw string unchanged when normalization
    // fails.
    val fallbackName =
        remember(normalized, entry.relayUrl) {
            normalized?.displayUrl() ?: entry.relayUrl
        }
    // Relay info is requested only for a normalized URL. Its value may still be null, for example
    // before it loads, and then the name falls back to fallbackName and the icon stays null.
    val info = normalized?.let { loadRelayInfo(it) }
    val name = info?.value?.name?.takeIf { it.isNotBlank() } ?: fallbackName
    val icon = info?.value?.icon?.takeIf { it.isNotBlank() }
    // The seed and route use the raw relayUrl, not the normalized one.
    return GroupEntryDisplay(
        label = name,
        robotSeed = entry.relayUrl,
        model = icon,
        route = Route.RelayGroupServer(entry.relayUrl),
    )
}

/**
 * Returns a State holding null when [channel] is null, otherwise the
 * normal channel-metadata State.
 */
@Composable
private fun observeChannelMetadataOrNull(
    channel: Channel?,
    accountViewModel: AccountViewModel,
    subscribe: Boolean,
): State<ChannelState?> = channel?.let { observeChannelMetadata(it, accountViewModel, subscribe) } ?: remember { mutableStateOf<ChannelState?>(null) }

/**
 * Shared by the public-chat and relay-group resolvers. It returns a lifecycle-aware State of the
 * channel's metadata, which is null until a ChannelState is emitted.
 */
@Composable
private fun observeChannelMetadata(
    channel: Channel,
    accountViewModel: AccountViewModel,
    subscribe: Boolean,
): State<ChannelState?> {
    // When subscribe is false, the caller is expected to have registered
    // ChannelFinderFilterAssemblerSubscription for this channel itself, so only the flow is
    // collected.
    if (subscribe) {
        ChannelFinderFilterAssemblerSubscription(channel, accountViewModel)
    }
    return channel.flow().metadata.stateFlow.collectAsStateWithLifecycle()
}

/**
 * Avatar for a Concord community tab. Keyed on the client's session
 * revision so the label and icon refresh when the session changes.
 */
@Composable
fun rememberConcordEntryDisplay(
    entry: BottomBarEntry.Concord,
    accountViewModel: AccountViewModel,
): GroupEntryDisplay {
    val account = accountViewModel.account
    // Collecting revision makes session changes trigger recomposition, and it re-keys the
    // sessionFor lookup below.
    val revision by account.concordSessions.revision.collectAsStateWithLifecycle()
    val liveCommunities by account.concordChannelList.liveCommunities.collectAsStateWithLifecycle()
    val session = remember(entry.communityId, revision) { account.concordSessions.sessionFor(entry.communityId) }
    // With no session, a remembered flow that holds null is collected instead, so state is simply
    // null rather than absent.
    val state by (session?.state ?: remember { MutableStateFlow<ConcordCommunityState?>(null) })
        .collectAsStateWithLifecycle()
    // A negative revision makes the community state be treated as unavailable.
    val communityState = if (revision >= 0) state else null
    val metadata = communityState?.metadata
    val identityName =
        remember(liveCommunities, entry.communityId) {
            liveCommunities
                .find { it.id == entry.communityId }
                ?.name
                ?.takeIf { it.isNotBlank() }
        }
    // Label order is the community metadata name, then the name from the live community list, then
    // the localized home title.
    val displayLabel =
        metadata
            ?.name
            ?.takeIf { it.isNotBlank() }
            ?: identityName
            ?: stringRes(Res.string.concord_home_title)
    // The icon passed here may be null, and the result then fills the nullable model field.
    val modelUrl =
        rememberConcordImageModel(
            metadata?.icon,
            accountViewModel,
        )
    return GroupEntryDisplay(
        label = displayLabel,
        robotSeed = entry.communityId,
        model = modelUrl,
        route = Route.ConcordServer(entry.communityId),
    )
}

/**
 * Avatar for a Concord per-channel tab. Shows the channel name + community icon.
 */
@Composable
fun rememberConcordChannelEntryDisplay(
    entry: BottomBarEntry.ConcordChannel,
    accountViewModel: AccountViewModel,
): GroupEntryDisplay {
    val account = accountViewModel.account
    val revision by account.concordSessions.revision.collectAsStateWithLifecycle()
    // Same session resolution as the community tab: re-keyed on revision, with a null-flow
    // fallback when no session exists.
    val session = remember(entry.communityId, revision) { account.concordSessions.sessionFor(entry.communityId) }
    val state by (session?.state ?: remember { MutableStateFlow<ConcordCommunityState?>(null) })
        .collectAsStateWithLifecycle()
    val communityState = if (revision >= 0) state else null

    // Example: with no definition name, a channelId of "abcdef0123456789" yields "abcdef01". Ids
    // shorter than 8 characters are used whole.
    val channelName =
        communityState
            ?.channels
            ?.get(entry.channelId)
            ?.definition
            ?.name
            ?.takeIf { it.isNotBlank() }
            ?: entry.channelId.take(8)
    // Uses the community's icon rather than anything specific to this channel.
    val modelUrl =
        rememberConcordImageModel(
            communityState?.metadata?.icon,
            accountViewModel,
        )

    return GroupEntryDisplay(
        label = channelName,
        robotSeed = entry.channelId,
        model = modelUrl,
        route = Route.Concord(entry.communityId, entry.channelId),
    )
}

/**
 * Needs no lookups. The result is remembered per geohash and has no image model, so the avatar
 * always shows the robohash of the geohash. For example, "u4pruyd" gives the label "#u4pruyd".
 */
@Composable
fun rememberGeohashEntryDisplay(entry: BottomBarEntry.Geohash): GroupEntryDisplay =
    remember(entry.geohash) {
        GroupEntryDisplay(
            label = "#${entry.geohash}",
            robotSeed = entry.geohash,
            model = null,
            route = Route.GeohashChat(entry.geohash),
        )
    }

/**
 * Resolve [entry] into display info for the bottom bar. [subscribe] controls
 * whether the channel-metadata subscription task is registered. Pass `false`
 * when an outer caller already registered the subscription.
 */
@Composable
fun rememberGroupEntryDisplay(
    entry: BottomBarEntry,
    accountViewModel: AccountViewModel,
    subscribe: Boolean = true,
): GroupEntryDisplay? =
    when (entry) {
        is BottomBarEntry.PublicChat -> rememberPublicChatEntryDisplay(entry, accountViewModel, subscribe)
        is BottomBarEntry.RelayGroup -> rememberRelayGroupEntryDisplay(entry, accountViewModel, subscribe)
        is BottomBarEntry.RelayServer -> rememberRelayServerEntryDisplay(entry, accountViewModel)
        is BottomBarEntry.Concord -> rememberConcordEntryDisplay(entry, accountViewModel)
        is BottomBarEntry.ConcordChannel -> rememberConcordChannelEntryDisplay(entry, accountViewModel)
        is BottomBarEntry.Geohash -> rememberGeohashEntryDisplay(entry)
        is BottomBarEntry.BuiltIn -> null
        is BottomBarEntry.Favorite -> null
    }

/**
 * Round robohash avatar of [size]. Falls back to a robohash of
 * [GroupEntryDisplay.robotSeed] when [GroupEntryDisplay.model] is missing.
 */
@Composable
fun GroupEntryAvatar(
    display: GroupEntryDisplay,
    size: Dp,
    accountViewModel: AccountViewModel,
) {
    // Whether the picture or the robohash is loaded follows the current display settings, and the
    // label doubles as the accessibility description.
    RobohashFallbackAsyncImage(
        robot = display.robotSeed,
        model = display.model,
        contentDescription = display.label,
        modifier = androidx.compose.ui.Modifier.size(size).clip(CircleShape),
        loadProfilePicture = LocalDisplaySettings.current.showProfilePictures,
        loadRobohash = LocalDisplaySettings.current.loadRobohash,
    )
}
