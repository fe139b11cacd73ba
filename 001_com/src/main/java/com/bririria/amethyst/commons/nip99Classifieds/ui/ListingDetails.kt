/*
 * Renders the detail block under a classified listing: stock, a digital-delivery line, links to
 * the collections it belongs to, its specs and its shipping section. The composable first reads
 * the event once into a ListingDetailsState, then draws a column from that snapshot. Each
 * collection address gets its own line, which loads the collection note and follows its updates. A
 * line is drawn only if that collection acknowledges this listing. Tapping a line opens the
 * collection's route.
 */
package com.bririria.amethyst.commons.nip99Classifieds.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketFactLine
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketSpecs
import com.bririria.amethyst.commons.nip99Classifieds.acknowledges
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.marketplace_in_stock
import com.bririria.amethyst.commons.resources.open_markets_digital
import com.bririria.amethyst.commons.resources.open_markets_in_collection
import com.bririria.amethyst.commons.ui.note.LoadAddressableNote
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.quartz.nip99Classifieds.collection.ProductCollectionEvent
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketSpec
import com.bririria.amethyst.commons.nip15Marketplace.ui.toMarketSpecs
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.flow.mapLatest

/**
 * Applied after duplicates are removed, so 8 addresses with 2 repeats still yield 6 lines.
 */
private const val MAX_COLLECTIONS = 6

/**
 * NIP-99 detail block for a classified listing. Order: stock + delivery fact, collection
 * lines, specs, shipping.
 *
 * The listing is snapshotted once per event via [ListingDetailsState.from]. Resolves the
 * listing's collections and navigates to them on tap.
 */
@Composable
fun ClassifiedsOpenMarketsDetails(
    event: ClassifiedsEvent,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Keyed on the event, so recomposition reuses the snapshot and only a different event instance
    // rebuilds it.
    val state = remember(event) { ListingDetailsState.from(event) }
    Column(
        modifier = Modifier.padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Null when stock is missing or not positive, so no stock line appears. The count is
        // passed twice: once to pick the plural form and once as the format argument.
        state.inStock?.let { count ->
            MarketFactLine(
                symbol = MaterialSymbols.storefront,
                text = pluralStringRes(Res.plurals.marketplace_in_stock, count, count),
            )
        }
        if (state.isDigital) {
            MarketFactLine(MaterialSymbols.download, stringRes(Res.string.open_markets_digital))
        }

        state.collections.forEach { address ->
            CollectionLine(address, event, accountViewModel, nav)
        }

        MarketSpecs(state.specs)

        ListingShippingSection(event, accountViewModel, nav)
    }
}

@Composable
private fun CollectionLine(
    address: Address,
    listing: ClassifiedsEvent,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // While the note is still unresolved (null), this line draws nothing.
    LoadAddressableNote(address) { collectionNote ->
        if (collectionNote == null) return@LoadAddressableNote

        // Passes the collection note, the account and the event finder to the subscription while
        // this line is composed, so the collection's event can be fetched.
        EventFinderFilterAssemblerSubscription(
            collectionNote,
            accountViewModel.account,
            accountViewModel.dataSources().eventFinder,
        )

        // The flow is remembered per note, so recomposition does not rebuild it. Any event that is
        // not a ProductCollectionEvent maps to null. The starting value uses the same cast, so an
        // already loaded collection shows at once.
        val collection by remember(collectionNote) {
            collectionNote
                .flow()
                .metadata.stateFlow
                .mapLatest { it.note.event as? ProductCollectionEvent }
        }.collectAsStateWithLifecycle(collectionNote.event as? ProductCollectionEvent)

        // Only show a collection that acknowledges this listing.
        val title =
            remember(collection, listing) {
                // The title ends up null if the collection is absent, does not acknowledge the
                // listing, has no title, or is blank after trimming ("  " becomes "" and is
                // dropped). In each of these cases the line returns early and shows nothing.
                collection
                    ?.takeIf { acknowledges(it, listing) }
                    ?.title()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            } ?: return@LoadAddressableNote

        // Tapping a collection opens that collection's page.
        MarketFactLine(
            symbol = MaterialSymbols.collectionsBookmark,
            text = stringRes(Res.string.open_markets_in_collection, title),
            color = MaterialTheme.colorScheme.primary,
            modifier =
                Modifier.clickable {
                    // When no route exists for the note, the tap does nothing.
                    routeFor(collectionNote, accountViewModel.account)?.let { route ->
                        nav.nav(route)
                    }
                },
        )
    }
}

/** What the detail block shows of a listing, read once from its event. */
class ListingDetailsState(
    val inStock: Int?,
    val isDigital: Boolean,
    val collections: List<Address>,
    val specs: ImmutableList<MarketSpec>,
) {
    companion object {
        /**
         * A stock of 0 becomes null, so "0 in stock" is never shown. Collection addresses are
         * deduplicated before the cap is applied.
         */
        fun from(event: ClassifiedsEvent): ListingDetailsState =
            ListingDetailsState(
                inStock = event.stock()?.takeIf { it > 0 },
                isDigital = event.isDigital(),
                collections = event.collections().distinct().take(MAX_COLLECTIONS),
                specs = event.specs().toMarketSpecs(),
            )
    }
}
