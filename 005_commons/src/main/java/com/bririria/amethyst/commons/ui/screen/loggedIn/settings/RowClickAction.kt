package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.ui.navigation.navs.INav

// In selection mode a click toggles the user, otherwise it opens the user's route.
internal class RowClickAction(
    private val selectionMode: Boolean,
    private val onToggle: (String) -> Unit,
    private val user: User,
    private val nav: INav,
) : () -> Unit {
    /**
     * selectionMode is fixed when the action is built, so a mode change needs a new instance.
     */
    override fun invoke() {
        if (selectionMode) {
            onToggle(user.pubkeyHex)
        } else {
            nav.nav(routeFor(user))
        }
    }
}
