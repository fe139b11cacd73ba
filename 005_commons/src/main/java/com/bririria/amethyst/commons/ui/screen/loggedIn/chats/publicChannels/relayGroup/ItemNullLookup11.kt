package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel

/**
 * Same null content type for every row; invalid indexes throw from items.
 */
class ItemNullLookup11(
    private val items: List<RelayGroupChannel>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? {
        // No content type; the item is only read to check the index.
        items[p1]
        return null
    }
}
