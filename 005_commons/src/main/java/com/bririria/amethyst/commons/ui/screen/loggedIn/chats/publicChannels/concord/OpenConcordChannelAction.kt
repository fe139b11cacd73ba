/*
 * Navigates to a single community channel when invoked, building a Route.Concord from the
 * community id and the map entry's key, which serves as the channel id.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class OpenConcordChannelAction(
    private val nav: INav,
    private val communityId: String,
    private val entry: Map.Entry<String, ConcordChannel>,
) : () -> Unit {

    override fun invoke() {
        nav.nav(Route.Concord(communityId, entry.key))
    }
}
