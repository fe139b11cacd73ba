package com.bririria.amethyst.commons.ui.navigation.navs

import com.bririria.amethyst.commons.model.navigation.Route
import kotlin.reflect.KClass

/** How a screen moves the app to another [Route]. The app shell keeps the back stack. */
interface INav {
    /** Opens [route] on top of the current screen. */
    fun nav(route: Route)

    /**
     * Opens the route that [routeMaker] works out, off the UI thread, when the user acts rather than
     * when the screen is drawn; a null route leaves the screen as it is.
     */
    fun nav(routeMaker: suspend () -> Route?)

    /** Switches to the bottom-bar tab [route], keeping one entry per tab on the stack. */
    fun navBottomBar(route: Route)

    /** Clears the back stack and starts a new one at [route]. */
    fun newStack(route: Route)

    /** Goes back to the previous screen. */
    fun popBack()

    /** Removes the screens down to and including the nearest one of class [upTo], then opens [route]. */
    fun popUpTo(
        route: Route,
        upTo: KClass<out Route>,
    )
}
