/*
 * Draws one relay-group import entry of a lazy list: the group at index gets a hairline, a click
 * handler from groupImportClick, and a star flag read from the shared starred set.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.BuzzImportRow
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId

@Composable
internal fun LazyItemScope.GroupImportItem(
    items: List<GroupId>,
    index: Int,
    accountViewModel: AccountViewModel,
    nav: INav,
    relay: NormalizedRelayUrl,
    starred: State<Set<String>>,
) {
    val groupId = items[index]
    RowHairline(index)
    // All three keys feed the handler, so a change to nav, group or relay rebuilds it.
    val onClick = remember(nav, groupId, relay) { groupImportClick(nav, groupId, relay) }
    // Reading starred.value during composition subscribes this item, so a star change recomposes
    // it; the set holds plain id strings matched against groupId.id.
    BuzzImportRow(groupId, accountViewModel, onClick, isStarred = starred.value.contains(groupId.id))
}
