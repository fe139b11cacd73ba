package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.quartz.nip29RelayGroups.GroupId

class GroupIdContentTypeMapper(
    private val items: List<GroupId>,
) : (Int) -> Any? {
    // All rows share the default (null) content type.
    override operator fun invoke(index: Int): Any? {
        // Lookup still throws for an index outside items, matching the key mapper.
        items[index]
        return null
    }
}
