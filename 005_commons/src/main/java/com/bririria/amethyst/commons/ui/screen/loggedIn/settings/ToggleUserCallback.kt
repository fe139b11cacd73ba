/*
 * Takes a Boolean but ignores it, so every call passes the captured user's pubkeyHex to onToggle.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import com.bririria.amethyst.commons.model.User

internal class ToggleUserCallback(
    private val onToggle: (String) -> Unit,
    private val user: User,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onToggle(user.pubkeyHex)
}
