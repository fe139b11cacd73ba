/*
 * Draws one relay group entry of a lazy list by index. It reads the GroupId from the captured list
 * and emits RowHairline for that position. It then shows the entry through BuzzImportRow, with a
 * remembered GroupIdClickAction and a starred flag taken from a shared set of ids.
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

class GroupIdItemContent(
    private val items: List<GroupId>,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val relay: NormalizedRelayUrl,
    private val starredDelegate: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val groupId = items[index]

        RowHairline(index)

        // Relay is also a key, so the action is rebuilt when the same group is shown for another
        // relay.
        val onClick = remember(nav, groupId, relay) { GroupIdClickAction(nav, groupId, relay) }

        // Reading starredDelegate.value during composition makes this row recompose whenever the
        // starred set changes. The match is on groupId.id, so a set holding that id marks the row
        // starred.
        BuzzImportRow(
            groupId = groupId,
            accountViewModel = accountViewModel,
            onClick = onClick,
            isStarred = starredDelegate.value.contains(groupId.id),
        )
    }
}
