/*
 * Wraps an INav as a () -> Unit, so it can be passed wherever a plain back action is expected.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.followPacks.feed

import com.bririria.amethyst.commons.ui.navigation.navs.INav

/**
 * Pops the navigation back stack.
 */
internal class FollowPackFeedPopBack(private val nav: INav) : () -> Unit {
    override fun invoke() {
        nav.popBack()
    }
}
