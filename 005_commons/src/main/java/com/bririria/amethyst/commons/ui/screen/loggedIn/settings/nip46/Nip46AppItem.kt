/*
 * Draws one connected-app card per list index, deciding online status from the client's relays
 * against the account's inbox and connected relay sets. Reading both State values here makes the
 * row recompose when either set changes. Reconnect forces the account client to reconnect and
 * shows a short notice; opening navigates to the app's detail route by coordinate.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.components.ShortNotice
import com.bririria.amethyst.commons.ui.navigation.navs.INav

/** Renders one row of the connected-apps list. */
internal class Nip46AppItem(
    private val items: List<Nip46AppEntry>,
    private val account: Account,
    private val shortNotice: ShortNotice,
    private val reconnectingStr: String,
    private val nav: INav,
    private val inboxRelays: State<Set<String>>,
    private val connectedRelays: State<Set<String>>,
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val info = entry.info
        val relays = info?.relays
        val inbox = inboxRelays.value
        val connected = connectedRelays.value
        // Cached until the relays or either set changes; a client with no known relays is checked
        // as an empty set.
        val online =
            remember(relays, inbox, connected) {
                nip46AppOnline(relays ?: emptySet(), inbox, connected)
            }
        Nip46AppCard(
            entry = entry,
            online = online,
            onReconnect = {
                account.client.reconnect(force = true)
                shortNotice.show(reconnectingStr)
            },
            onOpen = { nav.nav(Route.ConnectedAppDetail(entry.coordinate)) },
        )
    }
}
