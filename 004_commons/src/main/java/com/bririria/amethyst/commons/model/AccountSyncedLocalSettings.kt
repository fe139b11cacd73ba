package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedDefinitionSerializer
import com.bririria.amethyst.commons.model.chats.ChatFeedType
import com.bririria.amethyst.commons.model.mediaServers.ServerName
import com.bririria.amethyst.commons.model.mediaServers.ServerType
import com.bririria.amethyst.commons.model.preferences.FollowListSlot
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.quartz.nip01Core.core.JsonMapper
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/** Writes the local synced settings groups into this settings object. */
fun AccountSyncedSettingsInternal.withLocalGroups(local: SyncedLocalSettings): AccountSyncedSettingsInternal =
    apply {
        appearance = AccountAppearancePreferencesInternal(accentColor = local.accentColor?.name)

        messages =
            AccountMessagesPreferencesInternal(
                relayGroupViewMode = local.relayGroupViewMode.name,
                concordViewMode = local.concordViewMode.name,
                enabledChatFeeds = ChatFeedType.encode(ChatFeedType.ALL - local.enabledChatFeeds),
            )

        // enabledFeedTypes, like enabledChatFeeds, holds the complement of the enabled set, which
        // is the disabled types.
        feeds =
            AccountFeedPreferencesInternal(
                enabledFeedTypes = HomeFeedType.encode(HomeFeedType.ALL - local.enabledHomeFeedTypes),
                feedFilters = encodeFeedFilters(local.feedFilters),
                customFeeds = FeedDefinitionSerializer.serializeList(local.customFeeds),
                hideCommunityRulesViolations = local.hideCommunityRulesViolations,
            )

        relayAuth =
            AccountRelayAuthPreferencesInternal(
                relayAuthPolicy = local.relayAuthPolicy.name,
                trustMyRelaysAndVenues = local.relayAuthTrustMyRelaysAndVenues,
                trustReadFollows = local.relayAuthTrustReadFollows,
                trustMessageFollows = local.relayAuthTrustMessageFollows,
                trustMessageStrangers = local.relayAuthTrustMessageStrangers,
            )

        uploads =
            AccountUploadPreferencesInternal(
                defaultFileServer =
                    SyncedFileServer(
                        name = local.defaultFileServer.name,
                        baseUrl = local.defaultFileServer.baseUrl,
                        type = local.defaultFileServer.type.name,
                    ),
                stripLocationOnUpload = local.stripLocationOnUpload,
                mirrorUploadsToAllServers = local.mirrorUploadsToAllServers,
                optimizeMediaOnUpload = local.optimizeMediaOnUpload,
            )

        calls = AccountCallPreferencesInternal(callsEnabled = local.callsEnabled)
    }

/** Decodes a synced enum by name, falling back to [current] on an unknown name. */
inline fun <reified E : Enum<E>> enumByName(
    name: String?,
    current: E,
): E = enumValues<E>().firstOrNull { it.name == name } ?: current

/** Decodes a synced accent colour: null when nothing was published, [current] on an unknown name. */
fun decodeAccentColor(
    name: String?,
    current: AccentColorType?,
): AccentColorType? =
    if (name == null) {
        // A null name clears the colour instead of keeping current, unlike enumByName.
        null
    } else {
        AccentColorType.entries.firstOrNull { it.name == name } ?: current
    }

/** Serialises the feed filters to the wire map, one JSON entry per slot that has a filter. */
fun encodeFeedFilters(filters: Map<FollowListSlot, TopFilter>): Map<String, String> =
    buildMap {
        // Iterating the entries puts the keys in slot declaration order and skips slots that have
        // no filter.
        for (slot in FollowListSlot.entries) {
            filters[slot]?.let { put(slot.name, JsonMapper.jsonInstance.encodeToString(TopFilter.serializer(), it)) }
        }
    }

/**
 * Keeps the raw JSON of each per-feed filter this version can read, keyed by its slot;
 * unknown slots and unreadable entries are skipped.
 */
fun readableFeedFilters(encoded: Map<String, String>): Map<FollowListSlot, String> =
    buildMap {
        for ((name, json) in encoded) {
            // A slot name this version does not know is skipped, not reported as an error.
            val slot = FollowListSlot.entries.firstOrNull { it.name == name } ?: continue
            // The JSON is decoded only to check that it can be read. The raw string is what gets
            // kept.
            if (decodeFeedFilter(json) != null) put(slot, json)
        }
    }

/** Decodes one per-feed filter, or null when this version cannot read it. */
fun decodeFeedFilter(json: String): TopFilter? =
    try {
        JsonMapper.jsonInstance.decodeFromString(TopFilter.serializer(), json)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("SyncedLocalSettings", "Skipping a synced feed filter this version cannot read", e)
        null
    }

/** Decodes the replicated custom feed definitions, or null when the list cannot be read. */
fun decodeCustomFeeds(json: String): List<FeedDefinition>? =
    try {
        FeedDefinitionSerializer.deserializeList(json)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("SyncedLocalSettings", "Skipping synced custom feeds this version cannot read", e)
        null
    }

/** Maps a synced file server to a [ServerName], or null when absent or its type is unknown. */
fun decodeFileServer(synced: SyncedFileServer?): ServerName? {
    val s = synced ?: return null
    // An unknown type drops the whole server instead of keeping a partial entry.
    val type = ServerType.entries.firstOrNull { it.name == s.type } ?: return null
    return ServerName(s.name, s.baseUrl, type)
}

/**
 * Merges the two change streams into publish triggers. A pending setting change waits
 * [settingDelayMs], a feed-filter-only change waits [feedFilterDelayMs]; any newer change
 * restarts the wait.
 */
fun syncedSettingsPublishes(
    settingChanges: Flow<Unit>,
    feedFilterChanges: Flow<Unit>,
    settingDelayMs: Long = 1_000L,
    feedFilterDelayMs: Long = 30_000L,
): Flow<Unit> =
    channelFlow {
        var settingPending = false
        merge(
            settingChanges.map { true },
            feedFilterChanges.map { false },
        ).collectLatest { isSettingChange ->
            if (isSettingChange) settingPending = true
            // settingPending survives the cancellation of a wait, so a filter change that arrives
            // while a setting change is waiting still uses the short delay. For example, a setting
            // change at 0 ms and a filter change at 500 ms publish at 1,500 ms, not at 30,500 ms.
            delay(if (settingPending) settingDelayMs else feedFilterDelayMs)
            // The flag is cleared only after a wait finishes. A newer change that cancels the wait
            // leaves the flag set.
            settingPending = false
            // One trigger covers every change that arrived during the wait, whatever its kind.
            send(Unit)
        }
    }
