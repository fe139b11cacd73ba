/*
 * Turns an index-and-item key function into an index-only key lookup over a list of groups.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.quartz.nip29RelayGroups.GroupId

class ItemKeyLookup1(
    private val key: ((index: Int, item: Any) -> Any),
    private val items: List<GroupId>,
) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = key(p1, items[p1])
}
