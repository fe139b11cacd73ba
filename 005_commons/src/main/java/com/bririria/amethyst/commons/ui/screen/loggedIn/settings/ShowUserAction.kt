/*
 * A no-argument callback that, on each call, passes the user it was built with to the account view
 * model's show.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

internal class ShowUserAction(
    private val accountViewModel: AccountViewModel,
    private val user: User,
) : () -> Unit {
    override fun invoke() = accountViewModel.show(user)
}
