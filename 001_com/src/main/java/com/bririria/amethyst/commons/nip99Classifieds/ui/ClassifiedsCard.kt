/*
 * Renders a classified listing note as a market card built from the shared marketplace pieces.
 * Nothing is drawn until the observed note holds an event of the expected type. Status, formatted
 * price and image list are each remembered per event, so they are recomputed only when the listing
 * itself changes. Short mode trims the description and leaves out the detailed market section, but
 * the message-seller button is drawn whenever a listing is.
 */
package com.bririria.amethyst.commons.nip99Classifieds.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.nip15Marketplace.formatMarketPrice
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketCardBody
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketCardFrame
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketDescription
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketImageGallery
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketKindLabel
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketPrice
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketTitle
import com.bririria.amethyst.commons.nip15Marketplace.ui.MarketTopics
import com.bririria.amethyst.commons.nip15Marketplace.ui.MessageSellerButton
import com.bririria.amethyst.commons.nip15Marketplace.ui.rememberMarketImages
import com.bririria.amethyst.commons.nip99Classifieds.ListingStatus
import com.bririria.amethyst.commons.nip99Classifieds.parseMarketAmount
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.classifieds_listing
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.quartz.utils.TimeUtils
import kotlinx.collections.immutable.toImmutableList

/**
 * A NIP-99 listing (kind 30402) as a market card: its status, title, price, pictures, description,
 * topics, the market details (stock, collections, specs, shipping) and the button to message the
 * seller.
 */
@Composable
fun RenderClassifieds(
    note: Note,
    makeItShort: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The delegated state is nullable. While it is null, the early return on the next line leaves
    // the card empty, and a later event recomposes it.
    val event by observeNoteEvent<ClassifiedsEvent>(note, accountViewModel)
    val listing = event ?: return
    // The status is judged against the clock at the moment this listing is first remembered. It is
    // not re-evaluated as time passes unless the listing changes.
    val status = remember(listing) { ListingStatus.of(listing, TimeUtils.now()) }
    val price =
        remember(listing) {
            // A price line needs both a price tag and an amount that parseMarketAmount accepts. If
            // either is missing, price stays null and no price is drawn.
            listing.price()?.let { tag -> parseMarketAmount(tag.amount)?.let { formatMarketPrice(it, tag.currency) } }
        }
    val images = rememberMarketImages(remember(listing) { listing.images().toImmutableList() }, note)

    MarketCardFrame {
        MarketCardBody {
            MarketKindLabel(MaterialSymbols.Storefront, stringRes(Res.string.classifieds_listing)) {
                // A null status draws no badge, leaving only the icon and label.
                status?.let { ListingStatusBadge(it) }
            }
            // A listing without a title shows its d tag in the title's place.
            MarketTitle(listing.title() ?: listing.dTag())
            price?.let { MarketPrice(it) }
            MarketImageGallery(images, accountViewModel)
            (listing.summary() ?: listing.content.ifBlank { null })?.let { MarketDescription(it, makeItShort) }
            MarketTopics(remember(listing) { listing.topics().toImmutableList() }, nav)
            // Short cards stop here, apart from the seller button.
            if (!makeItShort) ClassifiedsOpenMarketsDetails(listing, accountViewModel, nav)
            MessageSellerButton(note, accountViewModel, nav)
        }
    }
}
