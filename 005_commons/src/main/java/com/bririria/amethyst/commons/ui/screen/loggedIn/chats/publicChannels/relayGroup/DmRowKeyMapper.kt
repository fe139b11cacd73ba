/*
 * Adapts a two-argument key function to an index-only one by first looking up the row at that
 * index.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.buzz.BuzzDmListViewModel

class DmRowKeyMapper(
    private val key: (Int, BuzzDmListViewModel.DmRow) -> Any,
    private val items: List<BuzzDmListViewModel.DmRow>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
