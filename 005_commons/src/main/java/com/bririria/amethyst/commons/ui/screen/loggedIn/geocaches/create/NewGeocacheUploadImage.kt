/*
 * Uploads a picked media item by passing its uri and mime type, with the account host's media
 * uploader, to the new-geocache model.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

import com.bririria.amethyst.commons.geocaches.create.NewGeocacheViewModel
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

internal suspend fun uploadNewGeocacheImage(
    model: NewGeocacheViewModel,
    media: SelectedMedia,
    accountViewModel: AccountViewModel,
) {
    model.uploadImage(
        uri = media.uri,
        mimeType = media.mimeType,
        mediaUploader = accountViewModel.host.mediaUploader,
    )
}
