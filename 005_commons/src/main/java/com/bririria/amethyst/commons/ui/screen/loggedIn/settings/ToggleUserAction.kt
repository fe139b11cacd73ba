/*
 * A no-argument callback that passes the captured user's pubkeyHex to the toggle function.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import com.bririria.amethyst.commons.model.User

internal class ToggleUserAction(
    private val onToggle: (String) -> Unit,
    private val user: User,
) : () -> Unit {
    override fun invoke() = onToggle(user.pubkeyHex)
}
