/*
 * Draws one row of a relay's unjoined groups for a lazy list and hands it to BuzzImportRow. The
 * group is picked by index, and channelsById decides through buzzTypeOf whether it is a forum.
 * That flag selects the import action and whether membership is shown as required. Star state is
 * read from starredDelegate on every composition and matched on the group's id string.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.BuzzImportRow
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId

/** Row content for a lazy list of a relay's groups that the account has not joined. */
class GroupRowContent(
    private val items: List<GroupId>,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val relay: NormalizedRelayUrl,
    private val channelsById: Map<GroupId, RelayGroupChannel?>,
    private val starredDelegate: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val groupId = items[index]
        RowHairline(index)
        // Only the exact type "forum" counts; any other result, null included, gives false, so the
        // row shows membership as required.
        val isForum = buzzTypeOf(channelsById, groupId) == "forum"
        // Keyed on every input of groupImportAction, so a change to any of them builds a fresh
        // action.
        val onOpenAction = remember(isForum, nav, groupId, relay) { groupImportAction(isForum, nav, groupId, relay) }
        BuzzImportRow(
            groupId = groupId,
            accountViewModel = accountViewModel,
            onClick = onOpenAction,
            isStarred = starredIds(starredDelegate).contains(groupId.id),
            membershipRequired = !isForum,
        )
    }
}
