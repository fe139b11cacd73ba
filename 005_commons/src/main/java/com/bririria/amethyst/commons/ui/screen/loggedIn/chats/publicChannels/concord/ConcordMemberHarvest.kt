package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.concord.ConcordCommunitySession
import com.bririria.amethyst.commons.relayClient.subscriptions.SubPurpose
import com.bririria.amethyst.commons.relayClient.subscriptions.taggedAs
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.client.accessories.fetchAllPagesFromPool
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 90 days of lookback.
private const val CONCORD_MEMBER_HARVEST_WINDOW_SECS: Long = 90L * 24L * 60L * 60L

/**
 * One-shot member harvest: fetches the kind:1059 events authored by every
 * channel plane key of the Concord community over the last
 * [CONCORD_MEMBER_HARVEST_WINDOW_SECS], from the relays announced for the
 * community.
 *
 * Runs against the community's [ConcordCommunitySession] and only starts
 * when [ConcordCommunitySession.beginMemberHarvest] allows it.
 */
@Composable
fun ConcordMemberHarvest(
    communityId: String,
    accountViewModel: AccountViewModel,
) {
    val account = accountViewModel.account
    val revision by account.concordSessions.revision.collectAsStateWithLifecycle()

    val session =
        remember(communityId, revision) {
            account.concordSessions.sessionFor(communityId)
        }

    // Keyed on revision as well, so the effect reruns when the session set changes, and every
    // rerun asks beginMemberHarvest again before fetching.
    LaunchedEffect(session, revision) {
        val s = session ?: return@LaunchedEffect
        val planePks = s.channelAddresses().toList()
        if (planePks.isEmpty()) return@LaunchedEffect
        // Reached only when the session has channel keys, so a session without them never calls
        // beginMemberHarvest.
        if (!s.beginMemberHarvest()) return@LaunchedEffect

        // Relays announced for this community, normalized. Without any
        // there is nothing to fetch from.
        val entry =
            account.concordChannelList.liveCommunities.value
                .firstOrNull { it.id == communityId }
        val relays =
            entry
                ?.relays
                ?.mapNotNullTo(mutableSetOf()) {
                    // URLs that fail normalization are dropped, and the set merges duplicates.
                    RelayUrlNormalizer.normalizeOrNull(it)
                }
                ?: emptySet()
        if (relays.isEmpty()) return@LaunchedEffect

        // The window is 7,776,000 seconds, so this is now minus 90 days.
        val since = TimeUtils.now() - CONCORD_MEMBER_HARVEST_WINDOW_SECS
        val filter =
            Filter(
                authors = planePks,
                kinds = listOf(1059),
                since = since,
            )

        withContext(Dispatchers.IO) {
            // A failed fetch ends quietly here instead of throwing out of the effect.
            runCatching {
                val taggedClient =
                    account.client.taggedAs(SubPurpose.COMMUNITY_CHATS, "Members")
                // One identical filter per relay. The per-event callback does nothing.
                taggedClient.fetchAllPagesFromPool(
                    relays.associateWith { listOf(filter) },
                ) { _, _ -> }
            }
        }
    }
}
