/*
 * Renders a marketplace stall event as a card. RenderStall keeps a subscription open so the note's
 * event can be fetched, and watches the note's metadata flow for a StallEvent. Each new event is
 * turned once into a StallCardState, which holds strings ready to display. ShippingZones then
 * draws the zones that state kept, plus a count of the zones past the cap. When there is no stall
 * event, or its content holds no stall data, nothing is drawn.
 */
package com.bririria.amethyst.commons.nip15Marketplace.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.relayClient.user.UserFinderAccount
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chips_n_more
import com.bririria.amethyst.commons.resources.marketplace_merchant
import com.bririria.amethyst.commons.resources.marketplace_prices_in
import com.bririria.amethyst.commons.resources.marketplace_shipping
import com.bririria.amethyst.commons.resources.marketplace_shipping_free
import com.bririria.amethyst.commons.resources.marketplace_shipping_regions
import com.bririria.amethyst.commons.resources.marketplace_stall
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.types.trust.LabeledInlineUser
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.nip15Marketplace.formatMarketPrice
import com.bririria.amethyst.commons.nip15Marketplace.marketCurrencyLabel
import com.bririria.quartz.nip15Marketplace.stall.StallEvent

import kotlinx.coroutines.flow.mapLatest

@Composable
fun RenderStall(
    note: Note,
    makeItShort: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Keeps the note's event requested while this composable is on screen. The cast is unchecked
    // and throws if the account is not a UserFinderAccount.
    EventFinderFilterAssemblerSubscription(
        note,
        accountViewModel.account as UserFinderAccount,
        accountViewModel.dataSources().eventFinder,
    )

    // The flow is rebuilt only when the note changes. mapLatest maps each metadata update to the
    // note's current event, or to null when that event is not a StallEvent.
    val metadata =
        remember(note) {
            note.flow().metadata.stateFlow.mapLatest { it.note.event as? StallEvent }
        }

    // The initial value is the event already on the note, so a note that has loaded draws on its
    // first frame without waiting for the flow to emit.
    val event by metadata.collectAsStateWithLifecycle((note.event as? StallEvent))
    // The state is rebuilt only when the event changes. A null event, or content that from()
    // rejects, returns early and leaves the card empty.
    val state = remember(event) { event?.let { StallCardState.from(it) } } ?: return

    MarketCardFrame {
        MarketCardBody {
            MarketKindLabel(MaterialSymbols.Storefront, stringRes(Res.string.marketplace_stall))

            MarketTitle(state.name)

            // from() already turns a blank description into null, so no empty text block appears.
            // makeItShort is passed on unchanged.
            state.description?.let { MarketDescription(it, makeItShort) }

            state.currency?.let {
                MarketFactLine(
                    symbol = MaterialSymbols.AttachMoney,
                    text = stringRes(Res.string.marketplace_prices_in, it),
                )
            }

            // Skipping an empty list keeps the Shipping header from showing with no rows under it.
            if (state.zones.isNotEmpty()) {
                ShippingZones(state)
            }

            // The merchant line appears only when the note has a known author.
            note.author?.let { author ->
                ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                    LabeledInlineUser(
                        title = stringRes(Res.string.marketplace_merchant),
                        pubkeyHex = author.pubkeyHex,
                        accountViewModel = accountViewModel,
                        nav = nav,
                    )
                }
            }
        }
    }
}

@Composable
private fun ShippingZones(state: StallCardState) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = stringRes(Res.string.marketplace_shipping),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // There are at most MAX_SHIPPING_ZONES rows, because from() has already trimmed the list.
        for (zone in state.zones) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name whatever width is left and ellipsizes it, so the
                // region count and the cost stay visible.
                Text(
                    text = zone.name.orEmpty(),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A zone with no non-blank regions shows no count instead of showing zero regions.
                if (zone.regionCount > 0) {
                    Text(
                        text =
                            pluralStringRes(
                                Res.plurals.marketplace_shipping_regions,
                                zone.regionCount,
                                zone.regionCount,
                            ),
                        color = MaterialTheme.colorScheme.grayText,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A cost of exactly 0.0 shows the free label. A positive cost shows the formatted
                // price. A missing or negative cost leaves cost null, so no cost text is drawn.
                val cost = if (zone.isFree) stringRes(Res.string.marketplace_shipping_free) else zone.cost
                cost?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // For example, 9 zones give 6 rows and then a "3 more" line.
        if (state.hiddenZones > 0) {
            Text(
                text = pluralStringRes(Res.plurals.chips_n_more, state.hiddenZones, state.hiddenZones),
                color = MaterialTheme.colorScheme.grayText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The number of shipping zone rows a card draws before the rest are counted as hidden.
 */
private const val MAX_SHIPPING_ZONES = 6

/** What a stall's card shows, read once from its event: name, description, currency and up to [MAX_SHIPPING_ZONES] zones. */
class StallCardState(
    val name: String,
    val description: String?,
    val currency: String?,
    val zones: List<StallZone>,
    val hiddenZones: Int,
) {
    /** A shipping zone: its name, how many regions it covers, and its cost (free, a price, or none given). */
    class StallZone(
        val name: String?,
        val regionCount: Int,
        val isFree: Boolean,
        val cost: String?,
    )

    companion object {
        /** The card of [event]; null when its content is no stall. */
        fun from(event: StallEvent): StallCardState? {
            // Content that does not parse as stall data gives no card at all.
            val data = event.stallData() ?: return null
            val zones =
                data.shipping.map { zone ->
                    StallZone(
                        name = zone.name?.ifBlank { null } ?: zone.id,
                        regionCount = zone.regions.count { it.isNotBlank() },
                        isFree = zone.cost == 0.0,
                        cost = zone.cost?.takeIf { it > 0.0 }?.let { formatMarketPrice(it, data.currency) },
                    )
                }
            return StallCardState(
                name = data.name?.ifBlank { null } ?: event.dTag(),
                description = data.description?.ifBlank { null },
                currency = marketCurrencyLabel(data.currency),
                zones = zones.take(MAX_SHIPPING_ZONES),
                hiddenZones = (zones.size - MAX_SHIPPING_ZONES).coerceAtLeast(0),
            )
        }
    }
}
