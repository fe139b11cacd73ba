/*
 * Acts as a click handler: it stores the entry's address as a people-list home filter in the
 * account settings, then opens Home on a new navigation stack.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssTreeEntry
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.amethyst.commons.ui.navigation.navs.INav

/** Makes the entry's list the default home feed and opens the home screen. */
internal class DrssHomeFollowAction(
    private val account: Account,
    private val entry: DrssTreeEntry,
    private val nav: INav,
) : () -> Unit {
    override fun invoke() {
        account.settings.changeDefaultHomeFollowList(TopFilter.PeopleList(entry.address))
        // Navigating only after the settings change means Home opens with the new default already
        // stored.
        nav.newStack(Route.Home)
    }
}
