/*
 * Provides the Compose building blocks for marketplace product and stall cards: a bordered frame
 * and a padded body that hold the other pieces, text lines for title, description, price and
 * facts, an image gallery, a collapsible spec table, hashtag chips, a stall link and a message
 * button. Image URLs pass through rememberMarketImages into MarketImageGallery, and raw tag rows
 * pass through toMarketSpecs into MarketSpecs. The gallery, specs, topics, stall line and message
 * button return early and draw nothing when their input is empty or missing, so callers can place
 * them without checks. Navigation goes through the passed INav.
 */
package com.bririria.amethyst.commons.nip15Marketplace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chips_n_more
import com.bririria.amethyst.commons.resources.hi_there_is_this_still_available
import com.bririria.amethyst.commons.resources.marketplace_from_stall
import com.bririria.amethyst.commons.resources.marketplace_specs
import com.bririria.amethyst.commons.resources.nip17_send_message
import com.bririria.amethyst.commons.richtext.MediaUrlImage
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.AutoNonlazyGrid
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.LoadAddressableNote
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.ui.note.platform.ZoomableContentView
import com.bririria.amethyst.commons.ui.note.types.trust.CappedChips
import com.bririria.amethyst.commons.ui.note.types.trust.TonalChip
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.ui.theme.quoteBorder
import com.bririria.amethyst.commons.ui.theme.smallBorder
import com.bririria.amethyst.commons.ui.theme.subtleBorder
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip15Marketplace.stall.StallEvent

/**
 * Caps how many URLs become MediaUrlImage objects; with 25 URLs only the first 20 are mapped, and
 * the rest never reach the gallery.
 */
private const val MAX_IMAGES = 20
/**
 * With 7 images the grid shows only the first 4, but each cell still receives the whole list of up
 * to 20.
 */
private const val MAX_GRID_IMAGES = 4
/**
 * Internal so other files in this module can share the same spec cap.
 */
internal const val MAX_SPEC_ROWS = 8
/**
 * Passed to CappedChips as the cap for hashtag chips.
 */
internal const val MAX_TOPIC_CHIPS = 6

/** Parsed spec row: a key and its value. */
data class MarketSpec(
    val key: String,
    val value: String,
)

/** The bordered frame for marketplace cards. */
@Composable
fun MarketCardFrame(content: @Composable ColumnScope.() -> Unit) {
    /**
     * Padding comes first, so the 4dp vertical gap lies outside the border; clip and border use
     * the same quoteBorder shape, so content such as images is cut to the drawn edge.
     */
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(quoteBorder)
                .border(1.dp, MaterialTheme.colorScheme.subtleBorder, quoteBorder),
    ) {
        content()
    }
}

/** Inner card body: 10dp padding and 6dp vertical spacing. */
@Composable
fun MarketCardBody(content: @Composable ColumnScope.() -> Unit) {
    // Shared with each piece placed inside a card, so all parts of the body get the same inset and
    // gap.
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        content()
    }
}

/**
 * The leading icon + primary-colored label, with an optional trailing slot.
 */
@Composable
fun MarketKindLabel(
    symbol: MaterialSymbol,
    label: String,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // Any trailing content joins this row and keeps the same 6dp spacing after the label.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the label beside it carries the meaning.
        Icon(
            symbol = symbol,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // Called last, so trailing content is placed after the label.
        trailing()
    }
}

/** Product/stall name — up to two lines via [TextOverflow.Ellipsis]. */
@Composable
fun MarketTitle(text: String) {
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Description — 3 lines when [makeItShort], otherwise up to 8. */
@Composable
fun MarketDescription(
    text: String,
    makeItShort: Boolean,
) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = if (makeItShort) 3 else 8,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Bold accent-colored price line. */
@Composable
fun MarketPrice(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
    )
}

/** A gray inline icon + single-line text fact (e.g. stock, host, currency). */
@Composable
fun MarketFactLine(
    symbol: MaterialSymbol,
    text: String,
    color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.grayText,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the row, so a clickable added by a caller, as in
    // MarketStallLine, covers both icon and text.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The same color tints the icon and the text, so passing primary recolors the whole line.
        Icon(symbol = symbol, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Spacer(Modifier.width(4.dp))
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small tinted badge; [warning] switches it to the error palette. */
@Composable
fun MarketBadge(
    text: String,
    warning: Boolean = false,
) {
    // The warning flag picks both the container and the matching on-container color, so text
    // contrast follows the background.
    val scheme = MaterialTheme.colorScheme
    // Clip comes before background so the fill takes the smallBorder shape; padding comes after so
    // the space sits inside the tinted area.
    Text(
        text = text,
        modifier =
            Modifier
                .clip(smallBorder)
                .background(if (warning) scheme.errorContainer else scheme.secondaryContainer)
                .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (warning) scheme.onErrorContainer else scheme.onSecondaryContainer,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/** Map raw image urls to [MediaUrlImage]s resolved to [note]. */
@Composable
fun rememberMarketImages(
    urls: ImmutableList<String>,
    note: Note,
): ImmutableList<MediaUrlImage> =
    remember(urls) {
        // The note's URI is computed once inside the remembered block and shared by every image.
        val uri = note.toNostrUri()
        // take runs before map, so at most 20 objects are built no matter how many URLs arrive.
        urls.take(MAX_IMAGES).map { MediaUrlImage(it, uri = uri) }.toImmutableList()
    }

/**
 * The shared image gallery: a single full-width image, or a non-lazy grid of
 * cropped images (up to [MAX_GRID_IMAGES]) when there are several.
 */
@Composable
fun MarketImageGallery(
    images: ImmutableList<MediaUrlImage>,
    accountViewModel: AccountViewModel,
) {
    // An empty list draws nothing, not even an empty grid.
    if (images.isEmpty()) return
    // A lone image keeps its aspect ratio at full width; several images are cropped to fill grid
    // cells.
    if (images.size == 1) {
        // The full list is passed along with the image shown.
        ZoomableContentView(images[0], images, false, ContentScale.FillWidth, accountViewModel)
    } else {
        // Remembered per images list, so the slice is not rebuilt on every recomposition.
        val shown = remember(images) { images.take(MAX_GRID_IMAGES) }
        // The column count equals the number shown: 2 images give 2 columns, and 5 images give 4
        // columns holding the first four.
        AutoNonlazyGrid(
            columns = shown.size,
            content = { idx ->
                ZoomableContentView(shown[idx], images, false, ContentScale.Crop, accountViewModel)
            },
        )
    }
}

/** Parse raw spec rows (key, value) into typed, displayable pairs; shorter rows are skipped. */
fun List<List<String>>.toMarketSpecs(): ImmutableList<MarketSpec> =
    mapNotNull { row ->
        if (row.size >= 2) MarketSpec(row[0], row[1]) else null
    }.toImmutableList()

/**
 * A two-wide spec table, collapsed to the first [MAX_SPEC_ROWS] rows with
 * a "+N more" chip to expand.
 */
@Composable
fun MarketSpecs(specs: ImmutableList<MarketSpec>) {
    // With no specs, even the header is skipped.
    if (specs.isEmpty()) return
    // Saveable, so an expanded table stays expanded after recreation; nothing sets it back to
    // false.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // With 12 specs and the table collapsed, subList(0, 8) shows 8 rows; with 8 or fewer, all rows
    // show and no chip appears.
    val shown = if (expanded || specs.size <= MAX_SPEC_ROWS) specs else specs.subList(0, MAX_SPEC_ROWS)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = stringRes(Res.string.marketplace_specs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        // Each spec becomes one key/value row.
        shown.forEach { spec ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The 0.4 and 0.6 weights split the width left after the 8dp gap, giving keys 40%
                // and values 60%.
                Text(
                    text = spec.key,
                    modifier = Modifier.weight(0.4f),
                    color = MaterialTheme.colorScheme.grayText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Values may wrap to two lines, while keys stay on one.
                Text(
                    text = spec.value,
                    modifier = Modifier.weight(0.6f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // For 12 specs collapsed, hidden is 12 − 8 = 4 and the chip reads "+4 more"; after
        // expansion hidden is 0 and the chip goes away.
        val hidden = specs.size - shown.size
        if (hidden > 0) {
            // hidden is passed twice: once to choose the plural form and once as the number shown
            // in the text.
            TonalChip(
                text = pluralStringRes(Res.plurals.chips_n_more, hidden, hidden),
                muted = true,
                modifier = Modifier.padding(top = 2.dp).clickable { expanded = true },
            )
        }
    }
}

/** Tappable hashtag chips, capped at [MAX_TOPIC_CHIPS]. */
@Composable
fun MarketTopics(
    topics: ImmutableList<String>,
    nav: INav,
) {
    // Avoids an empty FlowRow when the listing has no topics.
    if (topics.isEmpty()) return
    // FlowRow wraps chips onto new lines when they exceed the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip shows a leading '#', but the route receives the bare topic.
        CappedChips(topics, MAX_TOPIC_CHIPS) { topic ->
            TonalChip(
                text = "#$topic",
                modifier = Modifier.clickable { nav.nav(Route.Hashtag(topic)) },
            )
        }
    }
}

/**
 * The "from <stall>" line for a product that references a stall. Loads the
 * stall note via [LoadAddressableNote] and observes its [StallEvent]; renders
 * nothing while the stall name is unknown or when [stallAddress] is null.
 * Tapping the line opens the stall.
 */
@Composable
fun MarketStallLine(
    stallAddress: Address?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A product with no stall reference shows no line.
    if (stallAddress == null) return
    // The loaded note may be null, in which case nothing is drawn.
    LoadAddressableNote(stallAddress) { stallNote ->
        if (stallNote == null) return@LoadAddressableNote
        // Delegated state, so the line recomposes when the stall's event arrives or changes.
        val stallEvent by observeNoteEvent<StallEvent>(stallNote, accountViewModel)
        // The name is derived once per event; a missing event or a missing name ends the block
        // without drawing.
        val name = remember(stallEvent) { stallEvent?.stallData()?.name } ?: return@LoadAddressableNote
        MarketFactLine(
            symbol = MaterialSymbols.Storefront,
            text = stringRes(Res.string.marketplace_from_stall, name),
            color = MaterialTheme.colorScheme.primary,
            modifier =
                Modifier.clickable {
                    // routeFor may return null, and in that case the tap does nothing.
                    routeFor(stallNote, accountViewModel.account)?.let { nav.nav(it) }
                },
        )
    }
}

/**
 * The Message Seller button: opens a conversation with the listing author,
 * seeded with a localized opener. Hidden when the note has no author and for
 * the author themselves.
 */
@Composable
fun MessageSellerButton(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Without an author there is no one to message, so no button is drawn.
    val author = note.author ?: return
    // Sellers do not see a button to message themselves.
    if (accountViewModel.isLoggedUser(author)) return
    // Resolved during composition, so the click lambda captures a ready string.
    val opener = stringRes(Res.string.hi_there_is_this_still_available)
    // Author, note, opener and view model are handed to messageSellerBlock inside the navigation
    // block.
    OutlinedButton(onClick = { nav.nav { messageSellerBlock(author, note, opener, accountViewModel) } }) {
        Icon(symbol = MaterialSymbols.Chat, contentDescription = null, modifier = Modifier.size(18.dp))
        // The start padding keeps the label clear of the chat icon.
        Text(
            text = stringRes(Res.string.nip17_send_message),
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}
