/*
 * Renders a merchant's shipping option note as a card in the shared marketplace style. Once the
 * observed event is present, the row facts, the joined region codes and the limits are each
 * remembered per event. The card lists a title, an optional cost, one combined fact line, and one
 * labelled row per limit.
 */
package com.bririria.amethyst.commons.nip99Classifieds.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketCardBody
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketCardFrame
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketFactLine
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketKindLabel
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketPrice
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketTitle
import com.bririria.amethyst.commons.nip99Classifieds.limits
import com.bririria.amethyst.commons.nip99Classifieds.regionCodes
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marketplace_shipping
import com.bririria.amethyst.commons.resources.open_markets_unnamed_shipping_option
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip99Classifieds.shipping.ShippingOptionEvent

/** A merchant's shipping option (kind 30406), opened from a listing's shipping row: its cost, service, duration, where it ships, and its limits and rates. */
@Composable
fun RenderShippingOption(
    note: Note,
    accountViewModel: AccountViewModel,
) {
    val event by observeNoteEvent<ShippingOptionEvent>(note, accountViewModel)
    val option = event ?: return
    // Both extra arguments are null here, so the facts are built from the option alone.
    val facts = remember(option) { ShippingRowFacts.from(option, null, null) }
    // An option with no region codes gives null rather than an empty string, and listOfNotNull
    // below then drops it.
    val regions = remember(option) { option.regionCodes().joinToString(", ").ifEmpty { null } }
    val limits = remember(option) { option.limits() }
    MarketCardFrame {
        MarketCardBody {
            MarketKindLabel(MaterialSymbols.LocalShipping, stringRes(Res.string.marketplace_shipping))
            // An option without a title falls back to the generic unnamed-option string.
            MarketTitle(facts.title ?: stringRes(Res.string.open_markets_unnamed_shipping_option))
            facts.cost?.let { MarketPrice(shippingCostText(it)) }
            // Service, duration, countries and regions are joined with a middle dot, and missing
            // ones are skipped. For example, only a service and countries give "service ·
            // countries". If all four are missing, the fact line is left out.
            listOfNotNull(shippingServiceText(facts.service), facts.duration?.let { shippingDurationText(it) }, facts.countries, regions)
                .joinToString(" · ")
                .ifEmpty { null }
                ?.let { MarketFactLine(MaterialSymbols.LocalShipping, it) }
            // One labelled row per limit, in the order limits() returns them.
            limits.forEach { OpenMarketsFactRow(stringRes(it.limit.label()), it.value) }
        }
    }
}
