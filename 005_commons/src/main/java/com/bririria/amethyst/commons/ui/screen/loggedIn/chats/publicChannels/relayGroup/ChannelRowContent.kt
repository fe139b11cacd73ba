package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

class ChannelRowContent(
    private val items: List<RelayGroupChannel>,
    private val myPubkey: String,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        val index = p2
        val `$composer` = p3
        var `$changed` = p4
        sourceInformation(`$composer`, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Uses the same bit slots as the group rows: 0x6 for p1, with 4 changed and 2 unchanged.
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(p1)) 4 else 2)
        }
        // Index uses bits 0x30: 32 changed, 16 unchanged.
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // A masked value of 146 lets the composer skip this row.
        if (!(`$composer`.shouldExecute(`$changed` and 0x93 != 146, `$changed` and 1))) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(2039820996, `$changed`, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
        // An index outside items throws here, before any group is started.
        val channel = items[index]
        val `$changed1` = (0xe and `$changed`) or (0x70 and `$changed`)
        `$composer`.startReplaceGroup(1871527085)
        sourceInformation(`$composer`, "CN(index,channel)*704@42563L18,705@42664L30,705@42606L88:RelayGroupChannelListScreen.kt#vbf3bf")
        RowHairline(index, `$composer`, 0xe and (`$changed1` shr 3))
        sourceInformationMarkerStart(`$composer`, 753111633, "CC(remember):RelayGroupChannelListScreen.kt#9igjgp")
        // $changed1 never has bits in 0x380, so 0 xor 0x180 = 384 > 256 and channel is always
        // checked with composer.changed; the == 256 test stays false.
        val invalid =
            `$composer`.changed(nav) or
                ((((`$changed1` and 0x380) xor 0x180) > 256 && `$composer`.changed(channel)) || (`$changed1` and 0x180) == 256)
        val cached = `$composer`.rememberedValue()
        // Reuses the remembered open action unless the navigator or channel changed.
        @Suppress("UNCHECKED_CAST")
        val onOpen =
            if (!invalid && cached !== Composer.Empty) {
                cached
            } else {
                // A new action is stored only on first composition or when nav or channel differs
                // from the last one.
                openChannelAction(nav, channel).also {
                    `$composer`.updateRememberedValue(it)
                }
            } as () -> Unit
        sourceInformationMarkerEnd(`$composer`)
        RelayGroupChannelRow(
            channel = channel,
            myPubkey = myPubkey,
            accountViewModel = accountViewModel,
            onOpen = onOpen,
            `$composer`,
            0xe and (`$changed1` shr 6),
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
