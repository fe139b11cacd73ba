package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.quartz.nip29RelayGroups.GroupId

/**
 * Every valid index maps to null, so all rows share one content type.
 */
class ItemNullLookup2(
    private val items: List<GroupId>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? {
        // No content type; the item is only read to check the index.
        items[p1]
        return null
    }
}
