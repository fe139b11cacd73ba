/*
 * Wraps channel navigation as a no-argument callback: invoking it opens the Concord route for the
 * community id and the entry's key, and the channel value goes unused.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class OpenConcordChannelAction(
    private val nav: INav,
    private val communityId: String,
    private val entry: MutableMap.MutableEntry<String, ConcordChannel>,
) : () -> Unit {
    override fun invoke() = nav.nav(Route.Concord(communityId, entry.key))
}
