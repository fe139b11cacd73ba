/*
 * Draws one direct-message row of a lazy list by index and marks it as flagged. It reads the row
 * from the captured list and emits RowHairline for that position. It then shows the row through
 * BuzzDmInlineRow, with flagged set to true and a remembered DmRowFlaggedClickAction as the click
 * handler.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.buzz.BuzzDmListViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.TimeAgoLabels
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

class DmRowItemContentFlagged(
    private val items: List<BuzzDmListViewModel.DmRow>,
    private val myPubkey: String,
    private val timeLabels: TimeAgoLabels,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws IndexOutOfBoundsException, so this list must match the
        // item count given to the lazy list.
        val row = items[index]

        RowHairline(index)

        // Rebuilt only when nav or row changes, so recompositions with equal inputs reuse the same
        // flagged click action.
        val onClick = remember(nav, row) { DmRowFlaggedClickAction(nav, row) }

        BuzzDmInlineRow(
            row = row,
            myPubkey = myPubkey,
            timeLabels = timeLabels,
            flagged = true,
            accountViewModel = accountViewModel,
            nav = nav,
            onClick = onClick,
        )
    }
}
