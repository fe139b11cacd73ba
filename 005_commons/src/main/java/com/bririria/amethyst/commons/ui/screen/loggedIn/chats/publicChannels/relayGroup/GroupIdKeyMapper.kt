/*
 * Builds a lazy-list key for a position by passing the index and the GroupId found there to the
 * key function.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.quartz.nip29RelayGroups.GroupId

class GroupIdKeyMapper(
    private val key: (Int, GroupId) -> Any,
    private val items: List<GroupId>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
