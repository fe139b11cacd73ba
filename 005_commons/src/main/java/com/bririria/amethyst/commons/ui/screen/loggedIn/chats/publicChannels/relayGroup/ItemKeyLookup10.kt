/*
 * Turns an index-and-item key function into an index-only key lookup over relay group channels.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel

class ItemKeyLookup10(
    private val key: ((index: Int, item: Any) -> Any),
    private val items: List<RelayGroupChannel>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws before key runs.
     */
    override operator fun invoke(p1: Int): Any = key(p1, items[p1])
}
