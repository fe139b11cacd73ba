/*
 * Draws one direct-message row of a lazy list: it takes the row at index, draws a hairline for
 * that index, and hands BuzzDmInlineRow a click handler built by dmRowClick.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.buzz.BuzzDmListViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.TimeAgoLabels
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

@Composable
internal fun LazyItemScope.DmRowItem(
    items: List<BuzzDmListViewModel.DmRow>,
    index: Int,
    myPubkey: String,
    timeLabels: TimeAgoLabels,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // index must be a valid position in items, or this lookup throws.
    val row = items[index]
    RowHairline(index)
    // Keyed on nav and row, so recompositions reuse the same lambda until either changes.
    val onClick = remember(nav, row) { dmRowClick(nav, row) }
    BuzzDmInlineRow(row, myPubkey, timeLabels, true, accountViewModel, nav, onClick)
}
