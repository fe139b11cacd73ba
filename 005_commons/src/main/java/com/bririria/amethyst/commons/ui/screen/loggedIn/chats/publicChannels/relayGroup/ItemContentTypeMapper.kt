package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

class ItemContentTypeMapper<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // All rows share the default (null) content type.
    override operator fun invoke(index: Int): Any? {
        // Lookup still throws for an index outside items, matching ItemKeyMapper.
        items[index]
        return null
    }
}
