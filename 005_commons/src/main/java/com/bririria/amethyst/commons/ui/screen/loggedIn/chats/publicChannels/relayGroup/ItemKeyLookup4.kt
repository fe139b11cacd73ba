/*
 * Index-only key lookup over relay group channels, built from an index-and-item key function.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel

class ItemKeyLookup4(
    private val key: ((index: Int, item: Any) -> Any),
    private val items: List<RelayGroupChannel>,
) : Function1<Int, Any> {
    /**
     * Reads the channel at p1, then passes both to key.
     */
    override operator fun invoke(p1: Int): Any = key(p1, items[p1])
}
