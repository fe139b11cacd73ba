package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.decentralizedLists.dListItemView
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.toImmutableListOfLists
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.relayClient.user.observeUserInfo
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.preview_card_image_for
import com.bririria.amethyst.commons.resources.rating_stars_out_of_five
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.LoadNote
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.ui.components.TranslatableRichTextViewer
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.LoadAddressableNote
import com.bririria.amethyst.commons.ui.note.types.dlists.ResolveDListConcept
import com.bririria.amethyst.commons.ui.note.types.dlists.isDListItemPage
import com.bririria.amethyst.commons.ui.note.types.dlists.presentAmongMany
import com.bririria.amethyst.commons.ui.theme.ThemeComparisonColumn
import com.bririria.amethyst.commons.ui.theme.quoteBorder
import com.bririria.amethyst.commons.ui.theme.size10dp
import com.bririria.amethyst.commons.ui.theme.size18dp
import com.bririria.amethyst.commons.ui.theme.size5dp
import com.bririria.amethyst.commons.ui.theme.stdHorzSpacer
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.publications.PublicationIndexEvent
import com.bririria.quartz.experimental.ratings.EntityRatingEvent
import com.bririria.quartz.nip01Core.core.Event

import kotlin.math.floor
import kotlin.math.roundToInt

private val CoverShape = RoundedCornerShape(6.dp)

/**
 * One size and shape for placeholders, image boxes and async placeholders, so cards line up
 * whatever the cover state.
 */
private val CoverModifier = Modifier.width(44.dp).height(66.dp).clip(CoverShape)

const val PRODUCT_RATING_MARK = "product"

private const val BOOK_MARK = "book"

private const val PLACE_MARK = "place"

/**
 * Marks whose target card already names what is being rated, so the star row drops the mark.
 * Anything not listed keeps the mark in the star row.
 */
internal val MARKS_WITH_A_CARD = setOf("books", "movies", "relay", PRODUCT_RATING_MARK)

@Composable
fun RenderEntityRating(
    note: Note,
    makeItShort: Boolean,
    canPreview: Boolean,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val observedEvent by observeNoteEvent<EntityRatingEvent>(note, accountViewModel)
    // Renders nothing until the note's event is an EntityRatingEvent.
    val entity = observedEvent ?: return
    // Keyed on the event object so tag parsing reruns only when a new event arrives.
    val rating = remember(entity) { entity.stars() }
    val mark = remember(entity) { entity.mark() }
    val target = remember(entity) { entity.targetAddress() }
    val targetEvent = remember(entity) { entity.targetEventId() }

    Column(Modifier.fillMaxWidth()) {
        // Target precedence: an address tag wins over an event id, which wins over the freetext
        // identifier.
        if (target != null) {
            LoadAddressableNote(target) { targetNote ->
                if (targetNote != null) {
                    // The addressable card paths draw their own star row, so none is added after
                    // this branch.
                    RatedAddressableCard(targetNote, mark, rating, entity.targetIdentifier(), accountViewModel, nav)
                } else {
                    // While the addressable note is missing, only the stars show, with no card.
                    rating?.let { RatingStarsRow(it, mark) }
                }
            }
        } else if (targetEvent != null) {
            // Resolve the rated note and show its content in the card; falls back to the short
            // hex id while the note isn't loaded.
            LoadNote(targetEvent) { targetNote ->
                if (targetNote != null) {
                    RatedNoteCard(targetNote, mark, accountViewModel, nav)
                } else {
                    // Until the note loads, the card shows the first 8 hex characters of the id,
                    // no subtitle and no tap action.
                    RatedTargetCard(mark, targetEvent.take(8), null, null)
                }
            }
            // The star row goes under the note card in both loaded and unloaded states.
            rating?.let { RatingStarsRow(it, mark) }
        } else {
            // No link tag: the rated target is a freetext identifier, shown as a card without a
            // tap action.
            val identifier = remember(entity) { entity.targetIdentifier() }
            // An empty identifier drops the card entirely; the stars still render.
            if (identifier.isNotEmpty()) {
                RatedTargetCard(mark, identifier, null, null)
            }
            rating?.let { RatingStarsRow(it, mark) }
        }

        // Blank review text skips the rich text viewer, leaving just the card and stars.
        if (entity.content.isNotBlank()) {
            val tags = remember(entity) { entity.tags.toImmutableListOfLists() }
            // Link previews are turned off in the shortened layout even when canPreview is set.
            TranslatableRichTextViewer(
                content = entity.content,
                canPreview = canPreview && !makeItShort,
                quotesLeft = quotesLeft,
                modifier = Modifier.fillMaxWidth().padding(top = size10dp),
                tags = tags,
                backgroundColor = backgroundColor,
                id = note.idHex,
                callbackUri = note.toNostrUri(),
                accountViewModel = accountViewModel,
                nav = nav,
            )
        }
    }
}

/** The star row under a rating; the mark shows unless a card already names the target. */
@Composable
private fun RatingStarsRow(
    rating: Double,
    mark: String,
    showMark: Boolean = mark !in MARKS_WITH_A_CARD,
) {
    Box(Modifier.padding(top = size5dp)) { RatingStars(rating, mark, showMark) }
}

/**
 * Five star glyphs (filled, half or empty), the numeric label when the score isn't whole, and the
 * mark when [showMark] is set. The whole row reads as one accessibility node with a descriptive label.
 */
@Composable
fun RatingStars(
    stars: Double,
    mark: String,
    showMark: Boolean = mark !in MARKS_WITH_A_CARD,
) {
    // floor before rounding so 3.9 counts three full stars, not four; a NaN score makes roundToInt
    // throw.
    val full = floor(stars).roundToInt()
    // Half a star needs at least 0.25 past the whole part, so 3.2 draws three stars and 3.3 draws
    // three and a half; scores of 5 or more never get a half glyph, and above 5 all five stars are
    // filled.
    val hasHalf = stars - full >= 0.25 && full < 5
    val filledColor = MaterialTheme.colorScheme.primary
    val emptyColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    val outOf = formatStars(stars)
    val description = stringRes(Res.string.rating_stars_out_of_five, outOf)
    // Star icons carry no description of their own; merging lets the row read as the single "out
    // of five" label.
    Row(
        Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (i in 0 until 5) {
            // The half glyph can only sit at index full, directly after the last filled star.
            val fifthHalf = i == full && hasHalf
            val lit = i < full || fifthHalf
            val glyph =
                when {
                    i < full -> MaterialSymbols.Star
                    fifthHalf -> MaterialSymbols.StarHalf
                    else -> MaterialSymbols.StarBorder
                }
            // A half star counts as lit, so it takes the filled color like a full star.
            Icon(glyph, null, StarSize, if (lit) filledColor else emptyColor)
        }
        // The numeric label appears only when formatStars kept a decimal, so 3.5 shows "3.5"
        // beside the stars while 4.0 shows stars alone.
        if (outOf.contains('.')) {
            Spacer(stdHorzSpacer)
            Text(
                text = outOf,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        if (showMark) {
            Spacer(stdHorzSpacer)
            Text(
                text = mark,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Card for an addressable target: a dList item renders through [RatedDListItemCard], anything else
 * through [RatedPublicationCard] followed by the star row.
 */
@Composable
private fun RatedAddressableCard(
    targetNote: AddressableNote,
    mark: String,
    rating: Double?,
    fallbackIdentifier: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Observed so the card updates when the target's event arrives after the first composition.
    val targetEvent by observeNote(targetNote, accountViewModel)
    val metadataEvent = targetEvent.note.event

    // Before the target's event arrives this takes the publication path with a null publication,
    // then switches once the dList item loads.
    if (metadataEvent != null && isDListItemPage(metadataEvent)) {
        RatedDListItemCard(targetNote, metadataEvent, mark, rating, fallbackIdentifier, accountViewModel, nav)
    } else {
        // Any target event that is not a publication index also yields null here, so the card
        // falls back to the humanized d tag.
        val publicationEvent = metadataEvent as? PublicationIndexEvent
        RatedPublicationCard(targetNote, publicationEvent, mark, fallbackIdentifier, accountViewModel, nav)
        // The row keeps the mark only when no publication names the target and the mark has no
        // card of its own.
        rating?.let { RatingStarsRow(it, mark, showMark = publicationEvent == null && mark !in MARKS_WITH_A_CARD) }
    }
}

/**
 * Publication target: title, author (or summary) and cover image from the publication event, or the
 * humanized `d` tag (or the fallback identifier) when there is no publication.
 */
@Composable
private fun RatedPublicationCard(
    targetNote: AddressableNote,
    publicationEvent: PublicationIndexEvent?,
    mark: String,
    fallbackIdentifier: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val title =
        remember(targetNote, publicationEvent) {
            // An empty d tag falls back to the rating's own target identifier before humanizing.
            publicationEvent?.titleOrIdentifier()
                ?: PublicationIndexEvent.humanizeIdentifier(targetNote.address.dTag.ifEmpty { fallbackIdentifier })
        }
    // Author is preferred over summary; both are null without a publication.
    val subtitle = remember(publicationEvent) { publicationEvent?.author() ?: publicationEvent?.summary() }
    val image = remember(publicationEvent) { publicationEvent?.image() }
    val openTarget =
        remember<() -> Unit>(targetNote, accountViewModel, nav) {
            {
                // routeFor may return null, in which case the tap does nothing.
                routeFor(targetNote, accountViewModel.account)?.let { nav.nav(it) }
            }
        }
    RatedTargetCard(
        mark = mark,
        title = title,
        subtitle = subtitle,
        onClick = openTarget,
        cover = { RatedCover(image, mark, accountViewModel) },
    )
}

/**
 * dList item target: the item's view, resolved against its concept when one is found. Without a
 * title the card falls back to the humanized target identifier; the star row keeps the mark then.
 */
@Composable
private fun RatedDListItemCard(
    targetNote: AddressableNote,
    itemEvent: Event,
    mark: String,
    rating: Double?,
    fallbackIdentifier: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    ResolveDListConcept(itemEvent, accountViewModel) { resolved, _, _ ->
        val card =
            remember(itemEvent, resolved) {
                // The signer-only view is built first and is passed into presentAmongMany as its
                // base when a concept resolves.
                val signerOnly = dListItemView(itemEvent.tags, itemEvent.content, resolved?.governing)
                if (resolved != null) {
                    presentAmongMany(itemEvent, resolved.communityCoordinate, resolved.governing, signerOnly)
                } else {
                    // Unresolved concept: the item's own tags are all there is.
                    signerOnly
                }
            }
        // A null card title falls back to the humanized d tag, or the fallback identifier when the
        // d tag is empty.
        val title =
            card.title
                ?: PublicationIndexEvent.humanizeIdentifier(targetNote.address.dTag.ifEmpty { fallbackIdentifier })
        val subtitle = card.summary
        val openTarget =
            remember<() -> Unit>(targetNote, accountViewModel, nav) {
                {
                    routeFor(targetNote, accountViewModel.account)?.let { nav.nav(it) }
                }
            }
        RatedTargetCard(
            mark = mark,
            title = title,
            subtitle = subtitle,
            onClick = openTarget,
            cover = { RatedCover(card.image, mark, accountViewModel) },
        )
        // The row keeps the mark when the item has no title of its own.
        rating?.let { RatingStarsRow(it, mark, showMark = card.title == null && mark !in MARKS_WITH_A_CARD) }
    }
}

/** The cover slot shared by both target-card paths: the image when present, per-mark glyph otherwise. */
@Composable
private fun RatedCover(
    image: String?,
    mark: String,
    accountViewModel: AccountViewModel,
) {
    // Loading and error states also show the placeholder, so the cover slot keeps its 44×66 size
    // in every state.
    if (image != null) {
        Box(modifier = CoverModifier) {
            MyAsyncImage(
                imageUrl = image,
                contentDescription = stringRes(Res.string.preview_card_image_for, image),
                mainImageModifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                placeholderModifier = CoverModifier,
                accountViewModel = accountViewModel,
                onLoadingBackground = { CoverPlaceholder(mark) },
                onError = { CoverPlaceholder(mark) },
            )
        }
    } else {
        CoverPlaceholder(mark)
    }
}

/**
 * Card for a rated regular note: its trimmed content (up to 140 characters) or short id as title,
 * the author's name as subtitle; tapping opens the note.
 */
@Composable
private fun RatedNoteCard(
    targetNote: Note,
    mark: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Observed so the card updates once the full event is loaded.
    val note by observeNote(targetNote, accountViewModel)
    val event = note.note.event
    // Content is trimmed and cut to 140 characters; blank or missing content falls back to the
    // first 8 hex characters of the id.
    val title = remember(note) { event?.content?.trim()?.take(140)?.takeIf { it.isNotBlank() } ?: targetNote.idHex.take(8) }
    val authorName =
        note.note.author?.let { author ->
            val info by observeUserInfo(author, accountViewModel)
            // Without profile metadata the author shows as display hex.
            info?.info?.bestName() ?: author.pubkeyDisplayHex()
        }
    // Regular notes go straight to the note route rather than through routeFor.
    val openTarget = remember(targetNote, nav) { { nav.nav(Route.Note(targetNote.idHex)) } }
    RatedTargetCard(
        mark = mark,
        title = title,
        subtitle = authorName,
        onClick = openTarget,
    )
}

@Composable
private fun RatedTargetCard(
    mark: String,
    title: String,
    subtitle: String?,
    onClick: (() -> Unit)?,
    cover: @Composable () -> Unit = { CoverPlaceholder(mark) },
) {
    // Top padding sits outside the clip so spacing stays above the rounded card, and clipping
    // before the background keeps the tint inside the corners.
    val base =
        Modifier
            .fillMaxWidth()
            .padding(top = size10dp)
            .clip(quoteBorder)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
    // Only clickable when there is somewhere to go.
    val tappable = if (onClick != null) base.clickable(onClick = onClick) else base
    // Merge the card's contents into one accessibility node.
    val a11y = Modifier.semantics(mergeDescendants = true) { }
    // Inner padding comes after clickable, so the padded area is tappable and the ripple stays
    // inside the clipped shape.
    Row(
        modifier = tappable.padding(size10dp).then(a11y),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        cover()
        Spacer(Modifier.width(size10dp))
        // The weight gives the text whatever width the cover leaves, so long titles ellipsize
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle drops its spacer too, so a title-only card has no trailing gap.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(size5dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Placeholder cover showing the mark's glyph. */
@Composable
private fun CoverPlaceholder(mark: String) {
    Box(
        modifier = CoverModifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            symbol = iconForMark(mark),
            contentDescription = null,
            modifier = StarSize,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private val StarSize = Modifier.size(size18dp)

/** Mark → glyph; unknown marks get the article glyph. */
private fun iconForMark(mark: String): MaterialSymbol =
    when (mark) {
        // "book" and "books" share a glyph, but only "books" is in MARKS_WITH_A_CARD, so a "book"
        // mark still shows in the star row.
        BOOK_MARK, "books" -> MaterialSymbols.MenuBook
        "movies" -> MaterialSymbols.Movie
        "relay" -> MaterialSymbols.Dns
        "profile" -> MaterialSymbols.Person
        PLACE_MARK -> MaterialSymbols.LocationOn
        "hashtag" -> MaterialSymbols.Tag
        else -> MaterialSymbols.AutoMirrored.Article
    }

/**
 * `4.0 → "4"`, `3.5 → "3.5"`: rounded to one decimal, which is dropped when the score is whole.
 */
internal fun formatStars(stars: Double): String {
    // Rounds to tenths before splitting: 3.45 gives 35 and "3.5", 4.0 gives 40 and "4", 0.9 gives
    // 9 and "0.9".
    val tenths = (stars * 10).roundToInt()
    return if (tenths % 10 == 0) {
        "${tenths / 10}"
    } else {
        "${tenths / 10}.${tenths % 10}"
    }
}

/** Preview of two rated book cards. */
@Composable
internal fun RatedTargetCardPreview() {
    ThemeComparisonColumn {
        Column(Modifier.padding(10.dp)) {
            RatedTargetCard(
                mark = "books",
                title = "Halt and Catch Fire",
                subtitle = "Jane Example",
                onClick = { },
                cover = { CoverPlaceholder("books") },
            )
            RatedTargetCard(
                mark = "books",
                title = "Violence Work: State Power and the Limits of Police",
                subtitle = "John Sample",
                onClick = { },
                cover = { CoverPlaceholder("books") },
            )
        }
    }
}

/** Preview of star rows with whole and fractional scores, with and without the mark. */
@Composable
internal fun RatingStarsPreview() {
    ThemeComparisonColumn {
        Column(Modifier.padding(10.dp)) {
            RatingStars(4.0, "book", showMark = true)
            RatingStars(3.0, "moive", showMark = true)
            RatingStars(3.0, "película", showMark = true)
            // 0.9 draws a half star first and the "0.9" label.
            RatingStars(0.9, "place", showMark = true)
            RatingStars(4.0, "book", showMark = false)
        }
    }
}
