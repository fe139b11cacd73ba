/*
 * Draws a secondary relay-group import entry: like the primary entry it takes the group at index
 * and draws a hairline, but clicks go through groupImportSecondaryClick and the row shows no relay
 * badge.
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
internal fun LazyItemScope.GroupImportSecondaryItem(
    items: List<GroupId>,
    index: Int,
    accountViewModel: AccountViewModel,
    nav: INav,
    relay: NormalizedRelayUrl,
    starred: State<Set<String>>,
) {
    val groupId = items[index]
    RowHairline(index)
    // Remembered per nav, group and relay, so the handler survives recomposition until one of them
    // changes.
    val onClick = remember(nav, groupId, relay) { groupImportSecondaryClick(nav, groupId, relay) }
    // The star flag is looked up by groupId.id in the shared set, and the relay badge is turned
    // off for this variant.
    BuzzImportRow(groupId, accountViewModel, onClick, isStarred = starred.value.contains(groupId.id), showRelayBadge = false)
}
