/*
 * Packs removal of one image, named by its url, into a no-argument callback that calls the model
 * when invoked.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

import com.bririria.amethyst.commons.geocaches.create.NewGeocacheViewModel

internal class RemoveGeocacheImage(
    private val model: NewGeocacheViewModel,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        model.removeImage(url)
    }
}
