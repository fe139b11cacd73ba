/*
 * Renders a fallback card for notes whose kind has no dedicated renderer. RenderUnknownKind builds
 * an UnknownEventDigest from the note's event once per event instance, then hands it to
 * UnknownKindCard inside the sensitivity warning. The card lays out a headline, an optional
 * thumbnail and summary, and a body chosen by the content's shape. In full view it then adds
 * metadata rows, hashtag chips, users, a first-reference quote and a collapsible list of raw tags.
 * The helper composables below format those pieces, and clip bounds the free text they show.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.rendering.unknown.BlobEncoding
import com.bririria.amethyst.commons.rendering.unknown.ContentShape
import com.bririria.amethyst.commons.rendering.unknown.DigestMedia
import com.bririria.amethyst.commons.rendering.unknown.RawTag
import com.bririria.amethyst.commons.rendering.unknown.UnknownEventDigest
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.unknown_kind_client
import com.bririria.amethyst.commons.resources.unknown_kind_encoded_base64
import com.bririria.amethyst.commons.resources.unknown_kind_encoded_hex
import com.bririria.amethyst.commons.resources.unknown_kind_encoded_json
import com.bririria.amethyst.commons.resources.unknown_kind_encoded_opaque
import com.bririria.amethyst.commons.resources.unknown_kind_encrypted
import com.bririria.amethyst.commons.resources.unknown_kind_ends
import com.bririria.amethyst.commons.resources.unknown_kind_hide_tags
import com.bririria.amethyst.commons.resources.unknown_kind_identifier
import com.bririria.amethyst.commons.resources.unknown_kind_json_items
import com.bririria.amethyst.commons.resources.unknown_kind_kinds
import com.bririria.amethyst.commons.resources.unknown_kind_links
import com.bririria.amethyst.commons.resources.unknown_kind_location
import com.bririria.amethyst.commons.resources.unknown_kind_published
import com.bririria.amethyst.commons.resources.unknown_kind_relays
import com.bririria.amethyst.commons.resources.unknown_kind_show_tags
import com.bririria.amethyst.commons.resources.unknown_kind_starts
import com.bririria.amethyst.commons.resources.unknown_kind_title
import com.bririria.amethyst.commons.resources.unknown_kind_unsupported
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.ClickableUrl
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.ui.components.SensitivityWarning
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.DateTimeStyle
import com.bririria.amethyst.commons.ui.note.formatDateTime
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.kindName
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.utils.Hex

/**
 * Cap used by String.clip. A 700-character string becomes its first 600 characters plus an
 * ellipsis, so 601 characters in all. Strings of 600 characters or fewer pass through unchanged.
 */
private const val MAX_TEXT_CHARS = 600
/**
 * At most this many raw tag rows are composed when the tag list is expanded. KindCardMore is given
 * the count of the rest.
 */
private const val MAX_RAW_TAGS = 50
/**
 * Number of JSON object fields shown as labelled rows before the remainder count.
 */
private const val MAX_JSON_FIELDS = 8
/**
 * Number of clickable links shown in the facts section before the remainder count.
 */
private const val MAX_LINKS = 3

/**
 * Fallback renderer for a note whose kind has no dedicated renderer.
 *
 * It extracts whatever human signal is structurally available (see [UnknownEventDigest]) and
 * composes the same shared card primitive the known-kind renderers use.
 */
@Composable
fun RenderUnknownKind(
    note: Note,
    makeItShort: Boolean,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // A note with no loaded event renders nothing at all, not even the sensitivity wrapper.
    val event = note.event ?: return
    // Keyed on the event, so the digest is rebuilt only when the event instance changes, not on
    // every recomposition.
    val digest = remember(event) { UnknownEventDigest.of(event) }

    // The card is composed as SensitivityWarning's content. Whether and when it appears is decided
    // by that component.
    SensitivityWarning(note = note, accountViewModel = accountViewModel) {
        UnknownKindCard(note, digest, makeItShort, quotesLeft, backgroundColor, accountViewModel, nav)
    }
}

@Composable
private fun UnknownKindCard(
    note: Note,
    digest: UnknownEventDigest,
    makeItShort: Boolean,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Computed once and used either as the headline or, when the digest has a title, as the
    // subtitle.
    val kindLabel = unknownKindLabel(digest)
    // A promoted title becomes the headline with the kind name beneath it; otherwise the kind name
    // heads the card and `alt` is the subtitle unless the content is prose.
    KindCard(
        icon = MaterialSymbols.Extension,
        title = digest.title?.clip() ?: kindLabel,
        subtitle = if (digest.title != null) kindLabel else digest.alt?.takeIf { digest.content !is ContentShape.Prose }?.clip(),
        tone = KindTone.Neutral,
        statusPill = stringRes(Res.string.unknown_kind_unsupported),
        highlighted = false,
    ) {
        // Thumbnail of the first media attachment, when previews are allowed.
        if (kindCardCanPreview()) {
            // Only the first media item is previewed, and only when kindCardCanPreview allows it.
            // Other attachments get no thumbnail here.
            digest.media.firstOrNull()?.let { UnknownKindImage(it, accountViewModel) }
        }

        // Human summary, when self-reported.
        digest.summary?.let {
            // The summary is clipped first and then limited to 2 lines in short mode or 5 lines in
            // full view.
            Text(
                text = it.clip(),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (makeItShort) 2 else 5,
            )
        }

        // Body by content shape: prose renders like a note, JSON as labelled fields or a
        // pretty-print (full view only), anything else as a one-line descriptor.
        when (val content = digest.content) {
            is ContentShape.Prose -> {
                // Short mode shows the clipped prose as plain two-line text. It skips the richer
                // KindCardText path, which is given the note, navigation and quote budget.
                if (makeItShort) {
                    Text(
                        text = content.text.clip(),
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                } else {
                    // bodyMedium is provided as the ambient style so KindCardText inherits it. The
                    // full, unclipped prose is passed in.
                    ProvideTextStyle(value = MaterialTheme.typography.bodyMedium) {
                        KindCardText(
                            note,
                            content.text,
                            backgroundColor,
                            accountViewModel,
                            nav,
                            quotesLeft,
                            false,
                            true,
                        )
                    }
                }
            }
            is ContentShape.Json -> {
                // In short mode a JSON body renders nothing, not even a descriptor line.
                if (!makeItShort) {
                    // An object renders labelled fields (the first few, then a "+N more" row); an
                    // array or an empty object renders the pretty-print.
                    if (content.isArray || content.fields.isEmpty()) {
                        // For an array this prints the item count. For an empty object
                        // UnknownContentLine finds no text and draws nothing, so only the
                        // pretty-print appears.
                        UnknownContentLine(content)
                        // The pretty-printed JSON is cut to 6 lines.
                        KindCardCode(text = content.pretty, maxLines = 6)
                    } else {
                        // Keys go through readableToken for display, and nested values are shown
                        // in monospace.
                        content.fields.take(MAX_JSON_FIELDS).forEach { f ->
                            KindCardField(readableToken(f.key), f.value, mono = f.nested)
                        }
                        // Passes the number of fields beyond the first eight. For example, 11
                        // fields give 8 rows and KindCardMore(3). With 5 fields the value passed
                        // is -3, unchanged.
                        KindCardMore(content.fields.size - MAX_JSON_FIELDS)
                    }
                }
            }
            else -> {
                // With a promoted title, `alt` was not used as the subtitle, so show it here.
                if (digest.title != null) {
                    // The alt text is clipped and allowed 3 lines. It is shown only in this
                    // branch, because the title took the headline and alt was not used as the
                    // subtitle.
                    digest.alt?.let {
                        Text(
                            text = it.clip(),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                }
                // This branch sees every shape other than Prose and Json. UnknownContentLine draws
                // a row only for Encrypted and Encoded content.
                UnknownContentLine(content)
            }
        }

        // Short cards stop after the body. The labelled return leaves only the KindCard content
        // lambda, so the card itself still closes normally.
        if (makeItShort) return@KindCard

        // Well-known metadata tags as labelled rows.
        UnknownKindFacts(digest)

        // Hashtags and people not already cited.
        KindCardChips(labels = remember(digest) { digest.uncitedHashtags.map { "#$it" } })
        // People are reduced to their hex public keys. The list is remembered per digest so it is
        // not rebuilt on every recomposition.
        KindCardUsers(pubKeyHexes = remember(digest) { digest.people.map { it.pubKey } }, accountViewModel = accountViewModel, nav = nav)

        // First cross-referenced event, else the first referenced address, as a quote preview.
        UnknownKindFirstReference(digest, quotesLeft, backgroundColor, accountViewModel, nav)

        // Remaining tags, collapsed by default.
        UnknownKindOtherTags(digest.otherTags, accountViewModel, nav)
    }
}

/** Known kind name, else the unknown-kind title with the kind number. */
@Composable
private fun unknownKindLabel(digest: UnknownEventDigest): String =
    if (digest.kindName != null) {
        // digest.kindName is used only as a presence check. The label itself comes from kindName
        // applied to the kind number.
        kindName(digest.kind)
    } else {
        // Fallback: the unknown-kind title resource, formatted with the kind number.
        stringRes(Res.string.unknown_kind_title, digest.kind)
    }

/** Content-shape descriptor: encrypted / encoded blob / JSON array. */
@Composable
private fun UnknownContentLine(content: ContentShape) {
    // A null text means no row is drawn. For Encrypted content the scheme's enum name gets a
    // hyphen after its third character, so a name like ABCDE shows as ABC-DE. This needs a name of
    // at least three characters, or substring throws.
    val text: String? =
        when (content) {
            is ContentShape.Encrypted ->
                stringRes(Res.string.unknown_kind_encrypted, content.scheme.name.let { "${it.substring(0, 3)}-${it.substring(3)}" })

            is ContentShape.Encoded ->
                when (content.encoding) {
                    // Each encoding uses its own plural resource. content.length serves both as
                    // the quantity that picks the plural form and as the format argument.
                    BlobEncoding.HEX -> pluralStringRes(Res.plurals.unknown_kind_encoded_hex, content.length, content.length)
                    BlobEncoding.BASE64 -> pluralStringRes(Res.plurals.unknown_kind_encoded_base64, content.length, content.length)
                    BlobEncoding.JSON -> pluralStringRes(Res.plurals.unknown_kind_encoded_json, content.length, content.length)
                    BlobEncoding.OPAQUE -> pluralStringRes(Res.plurals.unknown_kind_encoded_opaque, content.length, content.length)
                }

            is ContentShape.Json -> if (content.isArray) pluralStringRes(Res.plurals.unknown_kind_json_items, content.size, content.size) else null

            else -> null
        }
    // Prose, non-array JSON and any other shape return here without adding layout.
    if (text == null) return

    // A lock icon marks encrypted content. All other descriptors get the code icon.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            symbol = if (content is ContentShape.Encrypted) MaterialSymbols.Lock else MaterialSymbols.Code,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Well-known metadata tags (identifier, dates, location, kinds, client, links, relays) as
 * labelled rows.
 */
@Composable
private fun UnknownKindFacts(digest: UnknownEventDigest) {
    // The identifier is shown in monospace on a single line. Each fact is passed straight through,
    // whether or not the digest has a value for it.
    KindCardField(stringRes(Res.string.unknown_kind_identifier), digest.identifier, mono = true, maxLines = 1)
    // The digest's timestamps are epoch seconds, so they go through formatSeconds, which converts
    // them before formatting.
    KindCardField(stringRes(Res.string.unknown_kind_published), digest.publishedAt?.let(::formatSeconds))
    KindCardField(stringRes(Res.string.unknown_kind_starts), digest.startsAt?.let(::formatSeconds))
    KindCardField(stringRes(Res.string.unknown_kind_ends), digest.endsAt?.let(::formatSeconds))
    KindCardField(stringRes(Res.string.unknown_kind_location), digest.location)
    // The kinds row appears only when kinds are listed. Each kind number is mapped to its name and
    // the names are joined with commas.
    if (digest.kinds.isNotEmpty()) {
        KindCardField(stringRes(Res.string.unknown_kind_kinds), digest.kinds.map { kindName(it) }.joinToString(", "))
    }
    KindCardField(stringRes(Res.string.unknown_kind_client), digest.client)
    if (digest.links.isNotEmpty()) {
        KindCardSection(stringRes(Res.string.unknown_kind_links))
        // For example, 5 links give 3 clickable URLs and KindCardMore(2).
        digest.links.take(MAX_LINKS).forEach { ClickableUrl(url = it, style = MaterialTheme.typography.bodySmall) }
        KindCardMore(digest.links.size - MAX_LINKS)
    }
    if (digest.relays.isNotEmpty()) {
        KindCardSectionChips(
            stringRes(Res.string.unknown_kind_relays),
            remember(digest) { digest.relays.map { it.removePrefix("wss://").removeSuffix("/") } },
            columns = 4,
        )
    }
}

/**
 * The first referenced event, else the first referenced address, as a quote preview.
 */
@Composable
private fun UnknownKindFirstReference(
    digest: UnknownEventDigest,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Event references take priority. The address branch is reached only through the elvis
    // fallback, when there is no first event reference.
    digest.events.firstOrNull()?.let { ref ->
        KindCardQuoteEvent(ref.id, quotesLeft, backgroundColor, accountViewModel, nav)
    } ?: digest.addresses.firstOrNull()?.let { ref ->
        KindCardQuoteAddress(ref.address, quotesLeft, backgroundColor, accountViewModel, nav)
    }
}

/**
 * The first media attachment as a card-width thumbnail, cropped to at most 220dp tall.
 */
@Composable
private fun UnknownKindImage(
    media: DigestMedia,
    accountViewModel: AccountViewModel,
) {
    // The image fills the card width and is cropped to at most 220dp tall with rounded corners.
    // The media's alt text is used as the content description, and no loading or background
    // colours are supplied.
    MyAsyncImage(
        imageUrl = media.url,
        contentDescription = media.alt,
        contentScale = ContentScale.Crop,
        mainImageModifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(10.dp)),
        loadedImageModifier = Modifier,
        accountViewModel = accountViewModel,
        onLoadingBackground = null,
        onBackgroundColor = null,
    )
}

/**
 * Expand-on-demand list of the remaining tags as name / value rows.
 */
@Composable
private fun UnknownKindOtherTags(
    tags: List<RawTag>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // With no remaining tags, neither the toggle row nor the list is shown.
    if (tags.isEmpty()) return
    // Starts collapsed. Because the state is saveable, the expanded state survives recreation such
    // as a configuration change.
    var open by rememberSaveable { mutableStateOf(false) }
    // The whole row, icon and label together, is the tap target that flips the state.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { open = !open }.padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            symbol = if (open) MaterialSymbols.ExpandLess else MaterialSymbols.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text =
                if (open) {
                    stringRes(Res.string.unknown_kind_hide_tags)
                } else {
                    // The collapsed label counts all tags, including those beyond the 50 that will
                    // be rendered.
                    pluralStringRes(Res.plurals.unknown_kind_show_tags, tags.size, tags.size)
                },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    if (open) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // For example, 70 tags render 50 rows here, and the line below passes 20 to
            // KindCardMore.
            tags.take(MAX_RAW_TAGS).forEach { tag ->
                RawTagRow(tag, accountViewModel, nav)
            }
        }
        // Shown only while expanded. The value can be zero or negative when there are 50 or fewer
        // tags.
        KindCardMore(tags.size - MAX_RAW_TAGS)
    }
}

@Composable
private fun RawTagRow(
    tag: RawTag,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Two columns: a fixed-width name chip on the left and the values, filling the remaining
    // width, on the right.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // A fixed-width name column keeps names aligned across rows.
        Row(
            modifier = Modifier.width(104.dp).padding(end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) { TagNameChip(tag.name) }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first value decides how the row is classified. A tag with no values yields
            // an empty string and falls through to the plain-values branch.
            val value = tag.values.firstOrNull().orEmpty()
            // Addressable coordinate `<kind>:<pubkey>:<d-tag>`.
            val address =
                remember(value) {
                    // Address.parse is attempted only when the value has at least 66 characters
                    // and its first colon is at index 1 to 5. Otherwise address stays null. The
                    // result is remembered per value.
                    if (value.length >= 66 && value.indexOf(':').let { it in 1..5 }) {
                        Address.parse(value)
                    } else {
                        null
                    }
                }
            when {
                // Matches only the uppercase name P with a 64-character hex value. Any other P tag
                // falls to the later branches.
                tag.name == "P" && Hex.isHex64(value) -> {
                    // Person reference, then any extra values.
                    KindCardPerson(value, accountViewModel, nav)
                    TagExtras(tag.values.drop(1))
                }
                // The label shows the first 8 and last 4 characters of the id around an ellipsis.
                // Tapping navigates through Route.EventRedirect with the full id.
                tag.name == "E" && Hex.isHex64(value) -> {
                    TagLink("${value.take(8)}…${value.takeLast(4)}") {
                        nav.nav(Route.EventRedirect(value))
                    }
                    TagExtras(tag.values.drop(1))
                }
                // The label is the kind name plus the d-tag, or the first 8 characters of the
                // public key when the d-tag is empty. Tapping gets or creates the addressable note
                // in LocalCache and navigates only if routeFor returns a route. Extra values are
                // drawn via also.
                address != null ->
                    TagLink("${kindName(address.kind)} · ${address.dTag.ifEmpty { address.pubKeyHex.take(8) }}") {
                        routeFor(LocalCache.getOrCreateAddressableNote(address), accountViewModel.account)
                            ?.let(nav::nav)
                    }.also { TagExtras(tag.values.drop(1)) }
                else ->
                    tag.values.filter(String::isNotEmpty).forEach { TagValue(it) }
            }
        }
    }
}

/**
 * Secondary tag values on one line in a small monospace, low-emphasis style.
 * Blank values are dropped.
 */
@Composable
private fun TagExtras(values: List<String>) {
    // Whitespace-only values are dropped here. The plain-values branch in RawTagRow drops only
    // empty strings.
    val rest = values.filter { it.isNotBlank() }
    if (rest.isEmpty()) return
    // The values are joined with a spaced middle dot, clipped, and kept to one ellipsized line.
    Text(
        text = rest.joinToString("  ·  ").clip(),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A tag value: a clickable link for http(s) URLs, plain clipped text otherwise. */
@Composable
private fun TagValue(value: String) {
    if (value.startsWith("https://") || value.startsWith("http://")) {
        ClickableUrl(url = value, style = MaterialTheme.typography.bodySmall)
    } else {
        Text(
            text = value.clip(),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A tappable tag link (event id, addressable coordinate). */
@Composable
private fun TagLink(
    label: String,
    onClick: () -> Unit,
) {
    // The primary colour marks the text as tappable. It is kept to one line with an ellipsis.
    Text(
        text = label,
        modifier = Modifier.clickable(onClick = onClick),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun TagNameChip(text: String) {
    // A monospace chip on a faint tint of the onSurface colour. Long tag names are ellipsized
    // within the 104dp name column.
    Text(
        text = text,
        modifier =
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelMedium,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Multiplies seconds by 1000 to get the milliseconds formatDateTime takes, so 1,700,000,000
 * becomes 1,700,000,000,000. It then formats with a medium date style and a short time style.
 */
internal fun formatSeconds(epochSeconds: Long): String = formatDateTime(epochSeconds * 1000, DateTimeStyle.MEDIUM, DateTimeStyle.SHORT)

/** Bound rendered text so an enormous blob can't blow up the row layout. */
private fun String.clip(max: Int = MAX_TEXT_CHARS): String = if (length > max) take(max) + "…" else this
