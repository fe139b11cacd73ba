package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.privateDM.send.upload

import com.bririria.quartz.concord.cord02Community.ImagePointer

/** A file that reached the media server: where it is ([pointer], encrypted or plain) and its MIME type. */
class SuccessfulUploads(
    val pointer: ImagePointer,
    val mimeType: String?,
)
