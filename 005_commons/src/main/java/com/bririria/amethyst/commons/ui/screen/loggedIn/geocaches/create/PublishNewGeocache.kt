/*
 * Publishes the new geocache and leaves the screen only when publishing succeeds.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create

import com.bririria.amethyst.commons.geocaches.create.NewGeocacheViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav

internal suspend fun publishNewGeocache(
    model: NewGeocacheViewModel,
    nav: INav,
) {
    // When publish returns false, the screen stays open.
    if (model.publish()) nav.popBack()
}
