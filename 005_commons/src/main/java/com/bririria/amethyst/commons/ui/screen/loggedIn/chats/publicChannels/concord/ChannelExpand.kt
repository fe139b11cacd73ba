/*
 * Private three-state enum visible only within this file, declared in the order closed, unread,
 * open.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

private enum class ChannelExpand {
    CLOSED,
    UNREAD,
    OPEN,
}
