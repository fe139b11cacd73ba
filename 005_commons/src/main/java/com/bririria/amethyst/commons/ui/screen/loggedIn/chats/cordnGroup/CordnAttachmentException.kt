/*
 * A private exception type that holds only a message.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

private class CordnAttachmentException(
    message: String,
) : Exception(message)
