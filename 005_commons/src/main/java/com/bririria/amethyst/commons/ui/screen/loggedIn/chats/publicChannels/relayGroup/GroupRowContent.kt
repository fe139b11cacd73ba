package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.buzz.BuzzImportRow
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId

class GroupRowContent(
    private val items: List<GroupId>,
    private val accountViewModel: AccountViewModel,
    private val nav: INav,
    private val relay: NormalizedRelayUrl,
    private val channelsById: Map<GroupId, RelayGroupChannel?>,
    private val starredDelegate: State<Set<String>>,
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
        // Bits 0x6 hold p1's state; when unset, asking the composer fills in 4 for changed or 2
        // for unchanged.
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(p1)) 4 else 2)
        }
        // Bits 0x30 do the same for index: 32 means changed, 16 unchanged.
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Masking with 0x93 and getting 146 means the checked slots report unchanged with bit 1
        // clear, which lets the row be skipped.
        if (!(`$composer`.shouldExecute(`$changed` and 0x93 != 146, `$changed` and 1))) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(2039820996, `$changed`, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
        // An index outside items throws here, before the replace group is opened.
        val groupId = items[index]
        val `$changed1` = (0xe and `$changed`) or (0x70 and `$changed`)
        // Every path after this start reaches endReplaceGroup; an early return would leave the
        // group open.
        `$composer`.startReplaceGroup(-993349925)
        sourceInformation(`$composer`, "CN(index,groupId)*610@37315L18,615@37647L378,612@37459L740:RelayGroupChannelListScreen.kt#vbf3bf")
        // Shifting right by 3 moves index's bits into the first slot, where RowHairline reads its
        // argument.
        RowHairline(index, `$composer`, 0xe and (`$changed1` shr 3))
        // Non-forum groups are shown as requiring membership, and the open action is keyed on this
        // flag.
        val isForum = buzzTypeOf(channelsById, groupId) == "forum"
        sourceInformationMarkerStart(`$composer`, -2110243410, "CC(remember):RelayGroupChannelListScreen.kt#9igjgp")
        // changedInstance compares groupId by identity, so an equal but new GroupId still rebuilds
        // the action.
        val invalid =
            `$composer`.changed(isForum) or `$composer`.changed(nav) or
                `$composer`.changedInstance(groupId) or `$composer`.changed(relay)
        // Composer.Empty means nothing is remembered yet, so the action is always built on first
        // composition.
        val cached = `$composer`.rememberedValue()
        // Reuses the remembered open action unless one of its inputs changed.
        @Suppress("UNCHECKED_CAST")
        val onOpenAction =
            if (!invalid && cached !== Composer.Empty) {
                cached
            } else {
                groupImportAction(isForum, nav, groupId, relay).also {
                    `$composer`.updateRememberedValue(it)
                }
            } as () -> Unit
        sourceInformationMarkerEnd(`$composer`)
        BuzzImportRow(
            groupId = groupId,
            accountViewModel = accountViewModel,
            onOpenAction = onOpenAction,
            starred =
                starredIds(starredDelegate).contains(groupId.id),
            membershipRequired =
                !isForum,
            `$composer`,
            0xe and (`$changed1` shr 6),
            0,
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
