/*
 * Immutable data class holding a hex channel id, which may be null, and a starting name.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

data class ConcordChannelEditor(
    val channelIdHex: String?,
    val initialName: String,
)
