/*
 * Uploads a picked image as a community banner: a new uploader for the current account sends it
 * through the host's media uploader, and the returned pointer goes into the banner state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.failed_to_upload_media_no_details
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.loadStringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ImagePointer
import com.bririria.quartz.utils.Log
import java.util.concurrent.CancellationException

/**
 * Uploads the selected [SelectedMedia] as an encrypted community banner and stores the
 * resulting [ImagePointer] in [banner]. Failures are shown through [notice]; the
 * [uploading] flag is always cleared when done.
 */
suspend fun uploadConcordBanner(
    banner: MutableState<ImagePointer?>,
    accountViewModel: AccountViewModel,
    media: SelectedMedia,
    notice: ShortNotice,
    uploading: MutableState<Boolean>,
) {
    try {
        // The banner is set only after the upload returns, so on failure the previous pointer
        // stays in place.
        val pointer = ConcordImageUploader(accountViewModel.account).uploadEncrypted(media, accountViewModel.host.mediaUploader)
        banner.value = pointer
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation ends the caller instead of showing up as an upload
        // error.
        throw e
    } catch (e: Exception) {
        Log.w("ConcordImageUpload", "Community banner upload failed", e)
        val msg =
            e.message?.takeIf { it.isNotBlank() }
                ?: loadStringRes(Res.string.failed_to_upload_media_no_details)
        // A null or blank exception message falls back to the generic localized failure text.
        notice.show(msg)
    } finally {
        // Runs after success, failure and cancellation alike, so the uploading flag is always
        // reset.
        uploading.value = false
    }
}
