package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.payment

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeToMessage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Route to a message to [user], prefilled with the payment's failure detail.
 */
internal fun routeForFailure(
    user: User,
    failureDetail: String,
    accountViewModel: AccountViewModel,
): Route {
    // No payment state is changed here; the caller decides when to navigate to the returned route.
    return routeToMessage(
        user,
        failureDetail,
        accountViewModel = accountViewModel,
    )
}
