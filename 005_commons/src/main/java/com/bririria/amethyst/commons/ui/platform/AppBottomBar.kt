package com.bririria.amethyst.commons.ui.platform

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * The app's bottom bar under a screen's scaffold, with [route] as the selected entry and
 * [onNavigateRoute] called for the entry picked. The desktop shell moves between screens through
 * its deck and drawer, so on desktop the bar draws nothing.
 */
@Composable
fun AppBottomBar(
    route: Route,
    nav: INav,
    accountViewModel: AccountViewModel,
    onNavigateRoute: (Route) -> Unit,
) {
}
