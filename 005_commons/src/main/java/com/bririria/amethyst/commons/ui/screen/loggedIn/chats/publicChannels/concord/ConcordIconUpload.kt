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
 * Uploads the selected [SelectedMedia] as an encrypted community icon through
 * `ConcordImageUploader` and the account's media uploader, then stores the resulting
 * [ImagePointer] in [icon]. Failures are shown through [notice]; the [uploading] flag is
 * always cleared when done.
 */
suspend fun uploadConcordIcon(
    icon: MutableState<ImagePointer?>,
    accountViewModel: AccountViewModel,
    media: SelectedMedia,
    notice: ShortNotice,
    uploading: MutableState<Boolean>,
) {
    try {
        val pointer = ConcordImageUploader(accountViewModel.account).uploadEncrypted(media, accountViewModel.host.mediaUploader)
        // Only reached when the upload returns, so on failure the old icon stays set.
        icon.value = pointer
    } catch (e: CancellationException) {
        // Cancellation must not reach the generic catch, or the user would see an error notice for
        // an upload they abandoned.
        throw e
    } catch (e: Exception) {
        Log.w("ConcordImageUpload", "Community icon upload failed", e)
        // Blank or missing exception messages are replaced by the resource string to keep the
        // notice readable.
        val msg =
            e.message?.takeIf { it.isNotBlank() }
                ?: loadStringRes(Res.string.failed_to_upload_media_no_details)
        notice.show(msg)
    } finally {
        // Cleared even when cancelled, so the uploading flag cannot stay true.
        uploading.value = false
    }
}
