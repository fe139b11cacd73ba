package com.bririria.amethyst.commons.ui.navigation.navs

import com.bririria.amethyst.commons.model.navigation.Route
import kotlin.reflect.KClass

/** An [INav] that goes nowhere, for previews and read-only renderings that must not navigate. */
class EmptyNav : INav {
    override fun nav(route: Route) {}

    override fun nav(routeMaker: suspend () -> Route?) {}

    override fun navBottomBar(route: Route) {}

    override fun newStack(route: Route) {}

    override fun popBack() {}

    override fun popUpTo(
        route: Route,
        upTo: KClass<out Route>,
    ) {}
}
