/*
 * Uploads the selected media to the account's default server, raising the uploading flag around
 * the call and storing the returned URL on success, with upload errors shown as view model toasts.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.uploads.uploadToDefaultServer
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

suspend fun uploadDrssPicture(
    media: SelectedMedia,
    accountViewModel: AccountViewModel,
    isUploading: MutableState<Boolean>,
    url: MutableState<String>,
) {
    isUploading.value = true
    val uploaded =
        uploadToDefaultServer(
            media = media,
            account = accountViewModel.account,
            mediaUploader = accountViewModel.host.mediaUploader,
            onError = accountViewModel.toastManager::toast,
        )
    isUploading.value = false
    // A null result leaves the previous URL untouched.
    if (uploaded != null) url.value = uploaded
}
