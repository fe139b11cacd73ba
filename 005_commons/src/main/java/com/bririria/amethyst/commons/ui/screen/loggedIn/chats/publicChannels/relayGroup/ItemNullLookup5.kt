package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel

/**
 * Returns null for every valid index; an out-of-range p1 still throws.
 */
class ItemNullLookup5(
    private val items: List<RelayGroupChannel>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? {
        // No content type; the item is only read to check the index.
        items[p1]
        return null
    }
}
