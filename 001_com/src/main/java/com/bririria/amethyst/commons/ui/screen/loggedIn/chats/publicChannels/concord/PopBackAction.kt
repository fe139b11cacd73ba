/*
 * Wraps back navigation as a no-argument callback that calls the navigator's popBack each time it
 * is invoked.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.ui.navigation.navs.INav

internal class PopBackAction(
    private val nav: INav,
) : () -> Unit {
    override fun invoke() = nav.popBack()
}
