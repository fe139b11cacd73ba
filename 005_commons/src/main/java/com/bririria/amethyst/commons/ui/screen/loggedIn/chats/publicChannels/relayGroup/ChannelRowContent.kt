package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Row content for a lazy list of the joined groups of a relay. */
class ChannelRowContent(
    private val items: List<RelayGroupChannel>,
    private val myPubkey: String,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val channel = items[index]
        RowHairline(index)
        // Reuses the remembered open action unless the navigator or channel changed.
        val onOpen = remember(nav, channel) { openChannelAction(nav, channel) }
        RelayGroupChannelRow(
            channel = channel,
            myPubkey = myPubkey,
            accountViewModel = accountViewModel,
            onOpen = onOpen,
        )
    }
}
