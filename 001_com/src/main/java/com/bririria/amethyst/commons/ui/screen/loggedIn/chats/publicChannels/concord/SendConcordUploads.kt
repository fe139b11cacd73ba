/*
 * Converts finished uploads to Concord image metadata and sends them to a community channel as one
 * image message.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.privateDM.send.upload.SuccessfulUploads
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils.toConcordImeta
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

suspend fun sendConcordUploads(
    uploads: List<SuccessfulUploads>,
    accountViewModel: AccountViewModel,
    community: String,
    channel: String,
    onUpload: suspend () -> Unit,
) {
    // All of the steps below, including onUpload, run inside the block given to
    // reportSignerErrors.
    accountViewModel.reportSignerErrors {
        // Uploads whose conversion gives null are left out.
        val imetas = uploads.mapNotNull { it.toConcordImeta() }
        // If no upload converts, no message is sent.
        if (imetas.isNotEmpty()) {
            accountViewModel.account.concord.sendConcordChannelImageMessage(
                community = community,
                channel = channel,
                note = "",
                imetas = imetas,
            )
        }
        // onUpload still runs even when nothing was sent.
        onUpload()
    }
}
