/*
 * Shows a bar on a joined relay group when trusted people's published groups lists place the group
 * on another relay. Admins come from the live roster joined with the shared admin cache. Followed
 * participants who are not admins count as friends. A bounded set of these authors has its groups
 * lists subscribed one by one, and the loaded lists go to RelayGroupMigrationDetector. The first
 * offer whose relay the user has not dismissed is then rendered with dismiss, open and move
 * actions. The admin cache is filled by an effect and read back through its flow, so cached admins
 * only take part on a later recomposition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupAdminCache
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupMigrationDetector
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.theme.DividerThickness
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl
import com.bririria.quartz.nip51Lists.simpleGroupList.SimpleGroupListEvent
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.relay_group_migration_by_admins
import com.bririria.amethyst.commons.resources.relay_group_migration_by_friends
import com.bririria.amethyst.commons.resources.relay_group_migration_fork_title
import com.bririria.amethyst.commons.resources.relay_group_migration_moved_title
import com.bririria.amethyst.commons.ui.stringRes

import kotlinx.coroutines.flow.mapLatest

/** Upper bound on how many authors' group lists are watched at once. */
private const val MAX_WATCHED_LISTS = 24

/**
 * Shown at the top of a joined relay group when one of the group's admins or a followed person
 * has published a groups list placing the group on another relay.
 *
 * Offers to dismiss the relocation, open the group on the new relay, or move the group there.
 */
@Composable
fun RelayGroupMigrationBar(
    channel: RelayGroupChannel,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Only shown for groups this account has joined.
    val joined by accountViewModel.account.relayGroupList.liveRelayGroupIds.collectAsStateWithLifecycle()
    // Returning here runs none of the code below, so a group that is not joined opens no list
    // subscriptions.
    if (channel.groupId !in joined) return

    // Live admins are added to the shared admin cache, which also keeps admins seen before.
    val liveAdminRoster = channel.admins
    // Keyed on the group and the roster, so the cache is written again whenever the admin roster
    // changes, using only the admins' pubkeys.
    LaunchedEffect(channel.groupId, liveAdminRoster) {
        RelayGroupAdminCache.remember(channel.groupId, liveAdminRoster.mapTo(HashSet()) { it.pubKey })
    }
    val rememberedAdmins by RelayGroupAdminCache.flow.collectAsStateWithLifecycle()

    val kind3 by accountViewModel.account.kind3FollowList.flow.collectAsStateWithLifecycle()
    val myPubkey = accountViewModel.userProfile().pubkeyHex

    val trustedAdmins =
        remember(liveAdminRoster, rememberedAdmins) {
            liveAdminRoster.mapTo(HashSet()) { it.pubKey } +
                rememberedAdmins[channel.groupId.toKey()].orEmpty()
        }
    // Used only as a remember key, so the friend set is worked out again when the member count
    // changes.
    val participants = channel.memberCount()
    val dependableFriends =
        remember(participants, kind3, trustedAdmins) {
            // Subtracting the admins puts each person in at most one of the two sets:
            // participating follows {A, C} with admins {A, B} leave friends {C}.
            channel
                .participatingFollows(kind3.authors)
                .toSet() - trustedAdmins
        }

    // Bounded so that following many accounts does not open as many subscriptions.
    // Admins go first; friends get whatever budget is left.
    val watched =
        remember(trustedAdmins, dependableFriends) {
            (trustedAdmins + dependableFriends)
                .filter { it != myPubkey }
                .take(MAX_WATCHED_LISTS)
        }

    // Each watched author's groups list, kept subscribed while the bar is composed.
    val curatedLists =
        watched.map { author ->
            key(author) {
                // key(author) ties this note, subscription and state to one author, so a reordered
                // watch list does not mix them up. The addressable note is created if absent, so
                // it can be watched before any event arrives.
                val groupsNote = remember(author) { LocalCache.getOrCreateAddressableNote(SimpleGroupListEvent.createAddress(author)) }
                // Composed inside the author's key, so this subscription enters and leaves
                // composition with that author's place in the watch list.
                EventFinderFilterAssemblerSubscription(
                    groupsNote,
                    accountViewModel.account,
                    accountViewModel.dataSources().eventFinder,
                )
                // Gives the current groups list for the note, or null when the note holds no event
                // or an event of another type. The note's present event is the first value, so a
                // list already cached shows at once.
                val event by remember(groupsNote) {
                    groupsNote
                        .flow()
                        .metadata.stateFlow
                        .mapLatest { it.note.event as? SimpleGroupListEvent }
                }.collectAsStateWithLifecycle(groupsNote.event as? SimpleGroupListEvent)
                // The curated lists line up with the watch list and hold nulls for authors whose
                // list has not arrived yet.
                event
            }
        }

    // The map above builds a new List on each recomposition, but remember compares keys with
    // equals, and List equality goes by element. Detection therefore only runs again when an event
    // or one of the sets changes.
    val offers =
        remember(curatedLists, trustedAdmins, dependableFriends) {
            // Only loaded lists are passed in. Our own pubkey goes along as well.
            RelayGroupMigrationDetector.detect(
                channel.groupId,
                curatedLists.filterNotNull(),
                trustedAdmins,
                dependableFriends,
                myPubkey,
            )
        }

    // Dismissed relay urls, saved per group so they survive recreation.
    var dismissed by rememberSaveable(channel.groupId.toKey()) { mutableStateOf(emptyList<String>()) }
    // Picks the first offer whose relay has not been dismissed: offers for relays r1 and r2 with
    // r1 dismissed show r2. If every offer is dismissed, or none exists, nothing is drawn.
    val offer =
        offers.firstOrNull { it.relay.url !in dismissed }
            ?: return
    val newRelay = offer.relay

    // The tertiary container colour sets the bar apart from the chat. All of its content uses the
    // matching onTertiaryContainer colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Column {
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        MaterialSymbols.SwapHoriz,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                    // Weight lets the two text lines take the width left beside the icon.
                    Column(modifier = Modifier.weight(1f)) {
                        // The title depends on whether the detector judged the offer to look like
                        // a move or a fork.
                        Text(
                            text =
                                stringRes(
                                    if (offer.looksLikeMove) {
                                        Res.string.relay_group_migration_moved_title
                                    } else {
                                        Res.string.relay_group_migration_fork_title
                                    },
                                ),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                        )
                        // The offer is credited to admins if it has any, and to friends otherwise.
                        // The relay is shown through displayUrl rather than as a raw URL.
                        Text(
                            text =
                                stringRes(
                                    if (offer.admins.isNotEmpty()) {
                                        Res.string.relay_group_migration_by_admins
                                    } else {
                                        Res.string.relay_group_migration_by_friends
                                    },
                                    newRelay.displayUrl(),
                                ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                        )
                    }
                }

                // The actions sit at the right end under the text.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Hides this relocation; the next one not dismissed is shown instead.
                    TextButton(onClick = { dismissed = dismissed + newRelay.url }) {
                        // The relay URL goes into the saved list, so the offer filter above drops
                        // this relay on the next recomposition.
                        Text("Dismiss")
                    }
                    // Opens the group on the new relay without moving it.
                    TextButton(
                        onClick = {
                            nav.nav(Route.RelayGroup(channel.groupId.id, newRelay.url))
                        },
                    ) {
                        Text("Open")
                    }
                    // The group is moved before navigating, so the route opens on the relay the
                    // group now lives on.
                    TextButton(
                        onClick = {
                            // Moves the group to the new relay, then opens it there.
                            accountViewModel.moveRelayGroup(channel, newRelay)
                            nav.nav(Route.RelayGroup(channel.groupId.id, newRelay.url))
                        },
                    ) {
                        Text("Move")
                    }
                }
            }
            // The divider separates the bar from the content below it.
            HorizontalDivider(thickness = DividerThickness)
        }
    }
}
