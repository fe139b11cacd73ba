/*
 * Shows a capability discovery note as a card. The event is read once into a private holder, which
 * is cached per event, and the composable lays out the holder's values. Notes that carry any other
 * event type show nothing.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.kc_cap_dev
import com.bririria.amethyst.commons.resources.kc_cap_head
import com.bririria.amethyst.commons.resources.kc_cap_interface
import com.bririria.amethyst.commons.resources.kc_cap_operations
import com.bririria.amethyst.commons.resources.kc_cap_profile
import com.bririria.amethyst.commons.resources.kc_cap_test
import com.bririria.amethyst.commons.resources.kc_cap_title
import com.bririria.amethyst.commons.resources.kc_cap_transports
import com.bririria.amethyst.commons.resources.kc_cap_workers
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.openagents.nipCapCapabilities.discovery.CapabilityDiscoveryEvent

private class CapabilityCardData(
    event: CapabilityDiscoveryEvent,
) {
    /**
     * Null when the event has no qualified id, and then the card title falls back to the generic
     * capability title string.
     */
    val path: String? = event.qualifiedId()?.path()

    // Blank summaries and blank list entries are dropped.
    val summary: String? = event.summary()?.takeIf { it.isNotBlank() }
    val isHead: Boolean = event.isHead()
    val profile: String? = event.profile()
    val interfaceId: String? = event.interfaceId()
    val operations: List<String> = event.operations().filter { it.isNotBlank() }
    val transports: List<String> = event.transports().filter { it.isNotBlank() }
    /**
     * Unlike the other lists this is nullable and unfiltered. Null skips the workers section
     * entirely, while an empty list still shows the section header with no people under it.
     */
    val workers: List<String>? = event.linkedPubKeys()
    val isTest: Boolean = event.isTest()
    val isDev: Boolean = event.isDev()
}

/**
 * A capability an agent offers (kind 30185): its path and summary, a pill for test and development
 * capabilities, its profile, interface, operations and transports, and the workers that run it.
 */
@Composable
fun RenderCapabilityDiscovery(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The safe cast returns early, so a mismatched note emits no card at all.
    val event = note.event as? CapabilityDiscoveryEvent ?: return
    // Keyed on the event, so the fields are re-read only when the note's event instance changes,
    // not on every recomposition.
    val card = remember(event) { CapabilityCardData(event) }
    val pill =
        when {
            // Test is checked before dev, so an event flagged as both shows only the test pill.
            // Both pills use the warning tone.
            card.isTest -> stringRes(Res.string.kc_cap_test)
            card.isDev -> stringRes(Res.string.kc_cap_dev)
            else -> null
        }
    KindCard(
        icon = MaterialSymbols.Extension,
        title = card.path ?: stringRes(Res.string.kc_cap_title),
        subtitle = card.summary,
        tone = KindTone.Primary,
        statusPill = pill,
        statusTone = KindTone.Warning,
    ) {
        // The head marker appears as a meta line only for head capabilities. Otherwise nothing is
        // drawn here.
        if (card.isHead) KindCardMeta(listOf(stringRes(Res.string.kc_cap_head)))
        KindCardField(stringRes(Res.string.kc_cap_profile), card.profile)
        KindCardField(stringRes(Res.string.kc_cap_interface), card.interfaceId, mono = true)
        KindCardSectionChips(stringRes(Res.string.kc_cap_operations), card.operations)
        KindCardSectionChips(stringRes(Res.string.kc_cap_transports), card.transports)
        card.workers?.let { workers ->
            KindCardSection(stringRes(Res.string.kc_cap_workers))
            workers.forEach { KindCardPerson(it, accountViewModel, nav) }
        }
    }
}
