/*
 * Builds the rows and click handlers of relay group lists, and the cache lookups behind them. A
 * group row collects its channel's metadata flow, so a metadata event that arrives later redraws
 * it. Naming follows one rule: a Buzz DM is named after its first participant that is not the
 * account, and any other group by its display name. channelsFor and buzzTypeOf read the shared
 * LocalCache or a map built from it, so they only see groups whose metadata event has arrived.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.theme.DividerThickness
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.quartz.buzz.workspace.buzzParticipants
import com.bririria.quartz.buzz.workspace.isBuzzDm
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId

/** A hairline above every row of a list but the first. */
@Composable
fun RowHairline(index: Int) {
    // Index 0 gets nothing, so n rows get n - 1 dividers, each drawn above its own row.
    if (index > 0) HorizontalDivider(thickness = DividerThickness)
}

/** A joined group: its name, how many members, "DM" for a Buzz DM; a click runs [onOpen]. */
@Composable
fun RelayGroupChannelRow(
    channel: RelayGroupChannel,
    myPubkey: String,
    accountViewModel: AccountViewModel,
    onOpen: () -> Unit,
) {
    // Collecting the metadata state makes the row recompose on new group metadata, and the channel
    // taken from that state is the one read below.
    val state by channel.flow().metadata.stateFlow.collectAsStateWithLifecycle()
    val live = state.channel as RelayGroupChannel
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(relayGroupName(live, accountViewModel), style = MaterialTheme.typography.bodyLarge)
            // DM is tested before closed, so a closed Buzz DM still reads as DM. Without a
            // metadata event the row falls back on isClosed to choose between Group and Closed
            // group.
            val kind = if (live.event?.let(::isBuzzDm) == true) "DM" else if (live.isClosed()) "Closed group" else "Group"
            // The suffix is added only when the account's key is among the admins, giving, for
            // example, "Group · 3 members · admin".
            val admin = if (live.admins.any { it.pubKey == myPubkey }) " · admin" else ""
            Text("$kind · ${live.memberCount()} members$admin", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A group's name; a Buzz DM is named by its other participant. */
@Composable
fun relayGroupName(
    channel: RelayGroupChannel,
    accountViewModel: AccountViewModel,
): String = channel.event?.takeIf(::isBuzzDm)?.buzzParticipants()?.firstOrNull { it != accountViewModel.account.pubKey }?.let { observeUserNameByHex(it, accountViewModel) } ?: channel.toBestDisplayName()

/** Opens the group of a relay's list. */
class GroupIdClickAction(
    private val nav: INav,
    private val groupId: GroupId,
    private val relay: NormalizedRelayUrl,
) : () -> Unit {
    // The route is built from the group's id string and the relay's url string, the same pair the
    // screens use for Route.RelayGroup.
    override fun invoke() = nav.nav(Route.RelayGroup(groupId.id, relay.url))
}

/**
 * The returned lambda builds the route from the channel only when it is clicked, not when it is
 * created.
 */
fun openChannelAction(
    nav: INav,
    channel: RelayGroupChannel,
): () -> Unit = { nav.nav(channel.route()) }

fun groupImportAction(
    isForum: Boolean,
    nav: INav,
    groupId: GroupId,
    relay: NormalizedRelayUrl,
): () -> Unit = GroupIdClickAction(nav, groupId, relay)

/** "dm" for a Buzz DM channel, "forum" for an open group, "group" for a closed one; null before its metadata. */
fun buzzTypeOf(
    channelsById: Map<GroupId, RelayGroupChannel?>,
    groupId: GroupId,
): String? {
    // A group that is missing from the map, mapped to null, or without a metadata event returns
    // null instead of a guessed type.
    val event = channelsById[groupId]?.event ?: return null
    // Order matters here: a Buzz DM reports "dm" even if it is also closed, and only non-DM groups
    // are split into group or forum.
    return if (isBuzzDm(event)) "dm" else if (event.isClosed()) "group" else "forum"
}

fun starredIds(starred: State<Set<String>>): Set<String> = starred.value

/** The groups of [relay] that the cache holds metadata for. */
fun channelsFor(relay: NormalizedRelayUrl): List<RelayGroupChannel> =
    LocalCache.relayGroupChannels.filter { id, channel -> id.relayUrl == relay && channel.event != null }.sortedBy { it.toBestDisplayName().lowercase() }
