package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.buzz.BuzzDmListViewModel

class DmRowContentTypeMapper(
    private val items: List<BuzzDmListViewModel.DmRow>,
) : (Int) -> Any? {
    // All rows share the default (null) content type.
    override operator fun invoke(index: Int): Any? {
        // Lookup still throws for an index outside items, matching the key mapper.
        items[index]
        return null
    }
}
