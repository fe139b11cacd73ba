/*
 * Builds the shipping block of a classified listing card, plus small helpers that turn listing
 * status, shipping cost, service, duration and limit values into localized text.
 * ListingShippingState.from reads the listing's shipping references once. It splits them into
 * direct shipping options and collections, removes duplicates and caps each list.
 * ListingShippingSection renders the direct options first, then hands the collections to
 * CollectionsShipping. CollectionsShipping renders one collection and then calls itself for the
 * next, carrying a growing set of addresses already shown so no option is listed twice. Each
 * ShippingOptionRow loads its option note, shows a name taken from the d-tag until the event
 * arrives, then draws its row from ShippingRowFacts.
 */
package com.bririria.amethyst.commons.nip99Classifieds.ui

import com.bririria.amethyst.commons.nip99Classifieds.countriesSummary
import com.bririria.amethyst.commons.nip99Classifieds.countryCodes
import com.bririria.amethyst.commons.nip99Classifieds.toShippingDuration
import com.bririria.quartz.nip99Classifieds.ShippingOptionRef
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketBadge
import com.bririria.amethyst.commons.nip99Classifieds.ListingStatus
import com.bririria.amethyst.commons.nip99Classifieds.ShippingCost
import com.bririria.amethyst.commons.nip99Classifieds.ShippingDuration
import com.bririria.amethyst.commons.nip99Classifieds.ShippingDurationUnit
import com.bririria.amethyst.commons.nip99Classifieds.ShippingLimit
import com.bririria.amethyst.commons.nip99Classifieds.normalized
import com.bririria.amethyst.commons.nip99Classifieds.shippingCost
import com.bririria.amethyst.commons.nip99Classifieds.shippingNameFromD
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.classifieds_status_sold
import com.bririria.amethyst.commons.resources.marketplace_shipping
import com.bririria.amethyst.commons.resources.marketplace_shipping_free
import com.bririria.amethyst.commons.resources.open_markets_cost_split
import com.bririria.amethyst.commons.resources.open_markets_collection_shipping
import com.bririria.amethyst.commons.resources.open_markets_duration_days
import com.bririria.amethyst.commons.resources.open_markets_duration_hours
import com.bririria.amethyst.commons.resources.open_markets_duration_weeks
import com.bririria.amethyst.commons.resources.open_markets_max_size
import com.bririria.amethyst.commons.resources.open_markets_max_weight
import com.bririria.amethyst.commons.resources.open_markets_min_size
import com.bririria.amethyst.commons.resources.open_markets_min_weight
import com.bririria.amethyst.commons.resources.open_markets_per_distance
import com.bririria.amethyst.commons.resources.open_markets_per_volume
import com.bririria.amethyst.commons.resources.open_markets_per_weight
import com.bririria.amethyst.commons.resources.open_markets_service_digital
import com.bririria.amethyst.commons.resources.open_markets_service_express
import com.bririria.amethyst.commons.resources.open_markets_service_overnight
import com.bririria.amethyst.commons.resources.open_markets_service_pickup
import com.bririria.amethyst.commons.resources.open_markets_service_standard
import com.bririria.amethyst.commons.resources.open_markets_status_ended
import com.bririria.amethyst.commons.resources.open_markets_status_inactive
import com.bririria.amethyst.commons.resources.open_markets_status_pre_order
import com.bririria.amethyst.commons.resources.open_markets_status_removed
import com.bririria.amethyst.commons.resources.open_markets_status_sold_out
import com.bririria.amethyst.commons.resources.open_markets_status_unlisted
import com.bririria.amethyst.commons.resources.open_markets_surcharge
import com.bririria.amethyst.commons.resources.open_markets_unnamed_shipping_option
import com.bririria.amethyst.commons.resources.open_markets_via_collection
import com.bririria.amethyst.commons.ui.note.LoadAddressableNote
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.quartz.nip99Classifieds.collection.ProductCollectionEvent
import com.bririria.quartz.nip99Classifieds.shipping.ShippingOptionEvent
import com.bririria.quartz.nip99Classifieds.shipping.tags.ShippingService
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableList
import kotlinx.collections.immutable.toImmutableSet
import org.jetbrains.compose.resources.StringResource
import java.util.Locale

/**
 * Upper bound on the listing's own shipping options, applied after duplicates are removed.
 */
private const val MAX_LISTING_OPTIONS = 12

/**
 * Upper bound on collections, counting both collection shipping references and the collections the
 * listing belongs to.
 */
private const val MAX_LISTING_COLLECTIONS = 4

/**
 * Upper bound on the options rendered from a single collection, counted after options already
 * shown elsewhere are filtered out.
 */
private const val MAX_OPTIONS_PER_COLLECTION = 12

/**
 * The when covers every ListingStatus value, so adding a status will not compile until it gets a
 * label here. The badge uses warning styling exactly when the status reports itself as gone.
 */
@Composable
fun ListingStatusBadge(status: ListingStatus) {
    val text =
        when (status) {
            ListingStatus.SOLD -> stringRes(Res.string.classifieds_status_sold)
            ListingStatus.ENDED -> stringRes(Res.string.open_markets_status_ended)
            ListingStatus.INACTIVE -> stringRes(Res.string.open_markets_status_inactive)
            ListingStatus.DELETED -> stringRes(Res.string.open_markets_status_removed)
            ListingStatus.SOLD_OUT -> stringRes(Res.string.open_markets_status_sold_out)
            ListingStatus.UNLISTED -> stringRes(Res.string.open_markets_status_unlisted)
            ListingStatus.PRE_ORDER -> stringRes(Res.string.open_markets_status_pre_order)
        }

    MarketBadge(text, warning = status.gone)
}

/**
 * Free uses a fixed label and Priced shows its own preformatted text. Surcharge fills a template
 * with the extra amount, and Split fills one with both the option's cost and the extra.
 */
@Composable
fun shippingCostText(cost: ShippingCost): String =
    when (cost) {
        ShippingCost.Free -> stringRes(Res.string.marketplace_shipping_free)
        is ShippingCost.Priced -> cost.text
        is ShippingCost.Surcharge -> stringRes(Res.string.open_markets_surcharge, cost.extra)
        is ShippingCost.Split -> stringRes(Res.string.open_markets_cost_split, cost.option, cost.extra)
    }

/**
 * The input is trimmed and lowercased before lookup, and null, empty or blank input yields null so
 * callers can drop the part. For example, " Express " becomes "express" and maps to the express
 * label. "freight" is not recognized and comes back as "Freight".
 */
@Composable
fun shippingServiceText(service: String?): String? {
    val raw = service?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { null } ?: return null
    val res: StringResource? =
        when (ShippingService.of(raw)) {
            ShippingService.STANDARD -> Res.string.open_markets_service_standard
            ShippingService.EXPRESS -> Res.string.open_markets_service_express
            ShippingService.OVERNIGHT -> Res.string.open_markets_service_overnight
            ShippingService.PICKUP -> Res.string.open_markets_service_pickup
            // When ShippingService.of does not recognize the value, "digital" still gets its own
            // localized label, and everything else falls through to the raw text.
            null -> if (raw == "digital") Res.string.open_markets_service_digital else null
        }
    // Unknown services are shown as given, capitalized.
    return res?.let { stringRes(it) } ?: raw.replaceFirstChar { it.uppercaseChar() }
}

/**
 * The unit picks the plural resource, and pluralCount selects the plural form. The text from range
 * is then substituted into that form.
 */
@Composable
fun shippingDurationText(duration: ShippingDuration): String {
    val res =
        when (duration.unit) {
            ShippingDurationUnit.HOURS -> Res.plurals.open_markets_duration_hours
            ShippingDurationUnit.DAYS -> Res.plurals.open_markets_duration_days
            ShippingDurationUnit.WEEKS -> Res.plurals.open_markets_duration_weeks
        }
    return pluralStringRes(res, duration.pluralCount(), duration.range())
}

/**
 * This returns a resource rather than a string, so it can be called outside composition and
 * resolved later with stringRes.
 */
fun ShippingLimit.label(): StringResource =
    when (this) {
        ShippingLimit.MIN_WEIGHT -> Res.string.open_markets_min_weight
        ShippingLimit.MAX_WEIGHT -> Res.string.open_markets_max_weight
        ShippingLimit.MIN_SIZE -> Res.string.open_markets_min_size
        ShippingLimit.MAX_SIZE -> Res.string.open_markets_max_size
        ShippingLimit.PER_WEIGHT -> Res.string.open_markets_per_weight
        ShippingLimit.PER_VOLUME -> Res.string.open_markets_per_volume
        ShippingLimit.PER_DISTANCE -> Res.string.open_markets_per_distance
    }

/**
 * The label takes 40% of the row width on one line, and the value takes 60% and may wrap to three
 * lines before it is ellipsized.
 */
@Composable
fun OpenMarketsFactRow(
    label: String,
    value: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.grayText,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(0.4f),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(0.6f),
        )
    }
}

@Composable
fun ListingShippingSection(
    event: ClassifiedsEvent,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The state is keyed on the event, so parsing and deduplication rerun only when a different
    // listing event is passed.
    val state = remember(event) { ListingShippingState.from(event) }
    // A listing with no direct options and no collections renders nothing at all, not even the
    // heading.
    if (state.isEmpty) return

    // Seeding the seen set with the direct option addresses keeps a collection from repeating an
    // option the listing already names itself.
    val ownAddresses =
        remember(state) { state.options.map { it.address }.toImmutableSet() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = stringRes(Res.string.marketplace_shipping),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        state.options.forEach { ref ->
            ShippingOptionRow(
                address = ref.address,
                extra = ref.extra,
                productCurrency = state.currency,
                viaCollection = null,
                accountViewModel = accountViewModel,
                nav = nav,
            )
        }

        // The walk over collections starts at the first entry, and each step composes the next
        // one.
        CollectionsShipping(
            collections = state.collections,
            index = 0,
            seen = ownAddresses,
            currency = state.currency,
            accountViewModel = accountViewModel,
            nav = nav,
        )
    }
}

/**
 * This renders the collection at the given index and then composes itself with index + 1 inside
 * the load callback, so collections nest one inside another. The addresses shown so far flow
 * forward through seen.
 */
@Composable
private fun CollectionsShipping(
    collections: ImmutableList<CollectionShippingRef>,
    index: Int,
    seen: ImmutableSet<Address>,
    currency: String?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The walk stops once the index passes the end, so an empty collection list renders nothing.
    val ref = collections.getOrNull(index) ?: return

    // Walks the collections one at a time, skipping options already shown.
    LoadAddressableNote(ref.address) { collectionNote ->
        val collection =
            if (collectionNote != null) {
                val observed by observeNoteEvent<ProductCollectionEvent>(collectionNote, accountViewModel)
                observed
            } else {
                null
            }

        // If the note or its collection event is not available, a single placeholder line is
        // shown. It is named from the d-tag and priced from the extra alone. The walk still
        // continues with seen unchanged, so later collections are not blocked.
        if (collection == null) {
            ShippingLine(
                title = stringRes(Res.string.open_markets_collection_shipping),
                details =
                    shippingNameFromD(ref.address.dTag)?.let {
                        stringRes(Res.string.open_markets_via_collection, it)
                    },
                cost = shippingCost(null, ref.extra, currency)?.let { shippingCostText(it) },
                onClick = null,
            )
            // The recursive call is emitted here, and its Unit result is what the lambda returns,
            // which ends this branch.
            return@LoadAddressableNote CollectionsShipping(collections, index + 1, seen, currency, accountViewModel, nav)
        }

        // Addresses are normalized before filtering, so the seen check and distinct compare the
        // same form as the direct options. Only kind 30406 entries that were not shown earlier are
        // kept, up to the per-collection cap, and the result is recomputed only when the
        // collection or seen changes.
        val options =
            remember(collection, seen) {
                collection
                    .shippingOptions()
                    .asSequence()
                    .map { it.address.normalized() }
                    .filter { it.kind == 30406 && it !in seen }
                    .distinct()
                    .take(MAX_OPTIONS_PER_COLLECTION)
                    .toList()
            }
        // A blank title becomes null, so these rows get no "via collection" suffix instead of an
        // empty one.
        val collectionTitle = remember(collection) { collection.title()?.trim()?.ifEmpty { null } }

        // Each option from a collection is priced with the extra that the collection reference
        // carries, not with any extra of its own.
        options.forEach { address ->
            ShippingOptionRow(
                address = address,
                extra = ref.extra,
                productCurrency = currency,
                viaCollection = collectionTitle,
                accountViewModel = accountViewModel,
                nav = nav,
            )
        }

        // The set passed forward grows with what this collection showed. For example, if seen is
        // {A} and the collection lists A and B, only B is shown and {A, B} moves on. A later
        // collection listing B and C then shows only C.
        val next = remember(seen, options) { (seen + options).toImmutableSet() }

        CollectionsShipping(
            collections = collections,
            index = index + 1,
            seen = next,
            currency = currency,
            accountViewModel = accountViewModel,
            nav = nav,
        )
    }
}

@Composable
fun ShippingOptionRow(
    address: Address,
    extra: String?,
    productCurrency: String?,
    viaCollection: String?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Until the option event is observed, the row is a non-clickable placeholder. Once it loads,
    // the row shows the derived facts and becomes clickable.
    LoadAddressableNote(address) { optionNote ->
        val option =
            if (optionNote != null) {
                val observed by observeNoteEvent<ShippingOptionEvent>(optionNote, accountViewModel)
                observed
            } else {
                null
            }
        // The suffix is set only for options reached through a collection, and the same text goes
        // on both the placeholder and the loaded row.
        val suffix = viaCollection?.let { stringRes(Res.string.open_markets_via_collection, it) }

        if (option == null) {
            // Until the option loads, its name comes from the coordinate's d-tag.
            ShippingLine(
                title = shippingNameFromD(address.dTag) ?: stringRes(Res.string.open_markets_unnamed_shipping_option),
                details = suffix,
                cost = shippingCost(null, extra, productCurrency)?.let { shippingCostText(it) },
                onClick = null,
            )
            return@LoadAddressableNote
        }

        // The facts are keyed on the option, the extra and the currency, so they are not rebuilt
        // on every recomposition.
        val facts =
            remember(option, extra, productCurrency) {
                ShippingRowFacts.from(option, extra, productCurrency)
            }
        val service = shippingServiceText(facts.service)
        val duration = facts.duration?.let { shippingDurationText(it) }

        // Details joins the present parts with " · ", such as "Express · <duration>", and an empty
        // result becomes null so no second line is drawn. A click navigates only when routeFor
        // produces a route for the note.
        ShippingLine(
            title = facts.title ?: stringRes(Res.string.open_markets_unnamed_shipping_option),
            details =
                listOfNotNull(service, duration, facts.countries, suffix)
                    .joinToString(" · ")
                    .ifEmpty { null },
            cost = facts.cost?.let { shippingCostText(it) },
            onClick = {
                optionNote?.let { note -> routeFor(note, accountViewModel.account)?.let { nav.nav(it) } }
            },
        )
    }
}

@Composable
private fun ShippingLine(
    title: String,
    details: String?,
    cost: String?,
    onClick: (() -> Unit)?,
) {
    // The whole row reacts to taps only when a click handler is given, so placeholder lines are
    // inert.
    Row(
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all leftover width, so the cost stays pinned at the end even when
        // the title is ellipsized.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (details != null) {
                Text(
                    text = details,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.grayText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (cost != null) {
            Text(
                text = cost,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/** The shipping a listing names: its own options (kind 30406) and the collections (kind 30405) whose options apply, each with its extra cost. */
class ListingShippingState(
    val options: List<ShippingOptionRef>,
    val collections: ImmutableList<CollectionShippingRef>,
    val currency: String?,
) {
    /**
     * Both lists must be empty for the section to be skipped, so a single collection is enough to
     * show the heading.
     */
    val isEmpty: Boolean get() = options.isEmpty() && collections.isEmpty()

    companion object {
        // References are split by kind: shipping option kinds become direct options, collection
        // kinds become collections with their extra, and other kinds are dropped. Collection
        // shipping references come before the listing's own collections, which carry no extra.
        // Because distinctBy keeps the first match, a collection named both ways keeps its extra.
        // Each list is normalized, deduplicated and then capped.
        fun from(event: ClassifiedsEvent): ListingShippingState {
            val refs = event.shippingOptions()
            val options =
                refs
                    .filter { it.address.kind == ShippingOptionEvent.KIND }
                    .map { ShippingOptionRef(it.address.normalized(), it.extra) }
                    .distinctBy { it.address }
                    .take(MAX_LISTING_OPTIONS)
            val collections =
                (
                    refs.filter { it.address.kind == ProductCollectionEvent.KIND }.map { CollectionShippingRef(it.address.normalized(), it.extra) } +
                        event.collections().map { CollectionShippingRef(it.normalized(), null) }
                ).distinctBy { it.address }
                    .take(MAX_LISTING_COLLECTIONS)
            // The currency comes from the listing's price and is null when the listing has no
            // price. It is then used as the fallback currency for every row's cost.
            return ListingShippingState(options, collections.toImmutableList(), event.price()?.currency)
        }
    }
}

/** A collection whose shipping options apply to a listing, with the [extra] cost the listing adds to them. */
data class CollectionShippingRef(
    val address: Address,
    val extra: String?,
)

/** One shipping row's facts, read from its option: name, service, duration, where it ships and what it costs. */
class ShippingRowFacts(
    val title: String?,
    val service: String?,
    val duration: ShippingDuration?,
    val countries: String?,
    val cost: ShippingCost?,
) {
    companion object {
        /**
         * The title falls back from the trimmed title to the name derived from the d-tag, so a
         * blank title behaves like a missing one. The cost combines the option's price, the
         * listing's extra and the product currency through shippingCost.
         */
        fun from(
            option: ShippingOptionEvent,
            extra: String?,
            productCurrency: String?,
        ): ShippingRowFacts =
            ShippingRowFacts(
                title = option.title()?.trim()?.ifEmpty { null } ?: shippingNameFromD(option.dTag()),
                service = option.service(),
                duration = option.duration()?.toShippingDuration(),
                countries = countriesSummary(option.countryCodes()),
                cost = shippingCost(option.price(), extra, productCurrency),
            )
    }
}
