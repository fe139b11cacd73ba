/*
 * Composables and helpers that show a decentralized-list item: working out which definition
 * governs it, fetching its linked URL templates and the list's other items, and drawing the
 * kicker, picture, link buttons, extra fields and definition line. ResolveDListConcept drives the
 * data. It reads the item's z tag, observes that header, follows it to the community header and to
 * the reader's personal copy (each through observeHeader), merges them with resolveConcept, then
 * builds links through templatedLinks. Fetches run as LaunchedEffects keyed on remembered filters,
 * while results come from LocalCache, so values start null or empty and fill in as relays answer.
 * The drawing composables only render what they are given.
 */
package com.bririria.amethyst.commons.ui.note.types.dlists

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.decentralizedLists.DListFact
import com.bririria.amethyst.commons.decentralizedLists.DListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.DListImageShape
import com.bririria.amethyst.commons.decentralizedLists.DListItemView
import com.bririria.amethyst.commons.decentralizedLists.DListLink
import com.bririria.amethyst.commons.decentralizedLists.DefinitionSource
import com.bririria.amethyst.commons.decentralizedLists.ResolvedConcept
import com.bririria.amethyst.commons.decentralizedLists.communityCoordinateOf
import com.bririria.amethyst.commons.decentralizedLists.copyCandidates
import com.bririria.amethyst.commons.decentralizedLists.dListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.itemLinks
import com.bririria.amethyst.commons.decentralizedLists.resolveConcept
import com.bririria.amethyst.commons.decentralizedLists.tiers.conceptViewFor
import com.bririria.amethyst.commons.decentralizedLists.urlTemplateOf
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.dlist_definition_line
import com.bririria.amethyst.commons.resources.dlist_more_fields
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.ui.note.types.readableToken
import com.bririria.amethyst.commons.ui.note.types.trust.TrustSectionLabel
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.experimental.decentralizedLists.item.AddressableListItemEvent
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter

/** Whether [event] is a decentralized-list item (kind 39999), which has a page of its own. */
fun isDListItemPage(event: Event): Boolean = event is AddressableListItemEvent

/** [shown] as the concept of [communityCoordinate] presents the item, when the item reads as that concept. */
fun presentAmongMany(
    event: Event,
    communityCoordinate: String?,
    governing: DListHeaderView,
    shown: DListItemView,
): DListItemView = conceptViewFor(communityCoordinate, event.tags, governing)?.present(event.tags, governing, shown) ?: shown

/** The header at [coordinate] (kind 39998) with its view, asked for on the relays while shown. */
@Composable
private fun observeHeader(
    coordinate: String?,
    accountViewModel: AccountViewModel,
): Pair<AddressableNote?, DListHeaderView?> {
    // The parse and cache lookup are remembered per coordinate. A null coordinate, or one that
    // Address.parse gives null for, returns a pair of nulls with nothing observed.
    val note = remember(coordinate) { coordinate?.let { Address.parse(it) }?.let { LocalCache.getOrCreateAddressableNote(it) } } ?: return null to null
    // Subscribes to the note and recomposes whenever its state changes, for example when the
    // header event first arrives.
    val state by observeNote(note, accountViewModel)
    // Rebuilt only on a state change, and null while the note still has no event.
    val header = remember(state) { state.note.event?.let { dListHeaderView(it.tags) } }
    return note to header
}

/**
 * Resolves [item]'s concept: its list's header (its `z` coordinate), the community definition that
 * header points at and the reader's own copy of it ([resolveConcept]); then [content] gets the
 * resolved concept (null until a header is known), the list's note and the item's templated links.
 */
@Composable
fun ResolveDListConcept(
    item: Event,
    accountViewModel: AccountViewModel,
    content: @Composable (ResolvedConcept?, AddressableNote?, List<DListLink>) -> Unit,
) {
    // Takes the value of the first z tag, skipping tags that have no value; any later z tags are
    // ignored.
    val listedCoordinate = remember(item) { item.tags.firstOrNull { it.size > 1 && it[0] == "z" }?.get(1) }
    val (listedNote, listed) = observeHeader(listedCoordinate, accountViewModel)
    // Until the listed header has loaded, or when communityCoordinateOf gives null, the listed
    // coordinate itself is used as the community coordinate.
    val communityCoordinate = listed?.let { communityCoordinateOf(listedCoordinate, it) } ?: listedCoordinate
    val community = observeHeader(communityCoordinate, accountViewModel).second
    // Picks the first PERSONAL candidate for the signed-in account's pubkey. With none, the copy
    // coordinate is null and observeHeader returns nulls.
    val copyAddress = copyCandidates(communityCoordinate, accountViewModel.account.pubKey, null).firstOrNull { it.first == DefinitionSource.PERSONAL }
    val copy = observeHeader(copyAddress?.second?.toValue(), accountViewModel).second
    val resolved =
        remember(listed, community, copy) {
            resolveConcept(listedCoordinate, listed, community, listOfNotNull(copy?.let { DefinitionSource.PERSONAL to it }))
        }
    // Links start empty and fill in once the templates named by the resolved concept arrive.
    val links = templatedLinks(item, resolved, accountViewModel)
    content(resolved, listedNote, links)
}

/** The item's links through the URL-template events its concept's `link` tags name, fetched when missing. */
@Composable
private fun templatedLinks(
    item: Event,
    resolved: ResolvedConcept?,
    accountViewModel: AccountViewModel,
): List<DListLink> {
    // With no resolved concept, or a concept with no link refs, this returns early, before any
    // fetch or cache observation is set up.
    val refs = resolved?.governing?.links ?: emptyList()
    if (refs.isEmpty()) return emptyList()
    // distinct() makes each template id appear once in the filter, even when several refs share
    // it.
    val filter = remember(refs) { Filter(ids = refs.map { it.templateId }.distinct()) }
    // Keyed on the filter, so the fetch is issued again only when the set of template ids changes.
    LaunchedEffect(filter) { accountViewModel.account.fetchOnce(filter) }
    // Starts as an empty list, so the links stay empty until matching template events reach the
    // cache.
    val templates by remember(filter) { LocalCache.observeNotes(filter) }.collectAsStateWithLifecycle(emptyList())
    return remember(item, refs, templates) {
        // Notes without an event, or that urlTemplateOf gives null for, are dropped. associateBy
        // keeps the last template when ids repeat.
        val byId = templates.mapNotNull { note -> note.event?.let { urlTemplateOf(it.id, it.tags) } }.associateBy { it.id }
        itemLinks(item.tags, refs, byId)
    }
}

/** The other items of [header]'s list (kind 39999 filed under its address), asked for on the relays. */
@Composable
fun observeListItems(
    listedNote: Note,
    header: Event,
    accountViewModel: AccountViewModel,
): List<Note> {
    // Prefers the listed note's own address. Otherwise the coordinate is rebuilt from the header's
    // kind, its author and its first d tag.
    val coordinate = (listedNote as? AddressableNote)?.address?.toValue() ?: Address(header.kind, header.pubKey, header.tags.firstOrNull { it.size > 1 && it[0] == "d" }?.get(1) ?: "").toValue()
    // Matches items that point at the list through a z tag, the same tag that ResolveDListConcept
    // reads to find an item's list.
    val filter = remember(coordinate) { Filter(kinds = listOf(AddressableListItemEvent.KIND), tags = mapOf("z" to listOf(coordinate))) }
    LaunchedEffect(filter) { accountViewModel.account.fetchOnce(filter) }
    // The list starts empty and grows as relays deliver items into the cache.
    return remember(filter) { LocalCache.observeNotes(filter) }.collectAsStateWithLifecycle(emptyList()).value
}

/** The line above an item: the concept's icon and noun, with the list's name; a tap opens the list. */
@Composable
fun DListKicker(
    symbol: MaterialSymbol,
    noun: String,
    listName: String? = null,
    openList: () -> Unit,
) {
    // The whole row is the tap target, not just the icon.
    Row(
        modifier = Modifier.clickable(onClick = openList),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(symbol, null, Modifier.size(16.dp), MaterialTheme.colorScheme.primary)
        // The noun is upper-cased, and the list name is appended only when given: noun "book" with
        // list "Reading" gives "BOOK · Reading".
        Text(
            text = listOfNotNull(noun.uppercase(), listName).joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/** The item's picture, else the concept's, else [fallbackIcon] on a tonal square of the same [size]. */
@Composable
fun DListPicture(
    imageUrl: String?,
    governingUrl: String?,
    size: Dp,
    accountViewModel: AccountViewModel,
    shape: DListImageShape = DListImageShape.ROUND,
    fallbackIcon: MaterialSymbol,
) {
    // The same frame sizes and clips the fallback, the image box and the loading placeholder, so
    // the picture keeps its footprint through every state.
    val frame =
        when (shape) {
            DListImageShape.ROUND -> Modifier.size(size).clip(CircleShape)
            // A portrait frame is two-thirds as wide as it is tall: a size of 96dp gives 64dp by
            // 96dp.
            DListImageShape.PORTRAIT -> Modifier.size(width = size * 2 / 3, height = size).clip(RoundedCornerShape(6.dp))
        }
    // The same fallback is used when there is no URL, while the image loads, and when loading
    // fails.
    val fallback: @Composable () -> Unit = {
        Box(frame.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            // The icon is a third of the frame's height.
            Icon(fallbackIcon, null, Modifier.size(size / 3), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The item's own picture wins over the concept's. With neither, only the fallback is drawn.
    val url = imageUrl ?: governingUrl ?: return fallback()
    Box(frame) {
        // fillMaxSize with Crop makes the image cover the clipped frame completely.
        MyAsyncImage(
            imageUrl = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            mainImageModifier = Modifier.fillMaxSize(),
            placeholderModifier = frame,
            accountViewModel = accountViewModel,
            onLoadingBackground = fallback,
            onError = fallback,
        )
    }
}

/** One outlined button per link, labelled with its name and host; a tap opens it. */
@Composable
fun DListLinkButtons(links: List<DListLink>) {
    // No links means nothing is emitted, not an empty row.
    if (links.isEmpty()) return
    val uri = LocalUriHandler.current
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // runCatching swallows any failure from openUri, such as a link the platform cannot open.
        links.forEach { link ->
            OutlinedButton(onClick = { runCatching { uri.openUri(link.href) } }) { Text("${link.label} · ${link.host}") }
        }
    }
}

/** The item's other fields, declared ones first, each as name and value (a link when it has one). */
@Composable
fun DListMoreFields(
    moreFields: List<DListFact>,
    undeclared: List<DListFact>,
    noun: String,
) {
    // Declared fields come before undeclared ones. When both lists are empty, the section is not
    // drawn at all.
    val facts = moreFields + undeclared
    if (facts.isEmpty()) return
    val uri = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The section heading is formatted with the concept's noun.
        TrustSectionLabel(stringRes(Res.string.dlist_more_fields, noun))
        facts.forEach { fact ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Uses the fact's label when it has one, otherwise a readable form of its field
                // name.
                Text(fact.label ?: readableToken(fact.field), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                // A count of hidden values: an extra of 2 appends " (+2)", while zero adds
                // nothing.
                val more = if (fact.extra > 0) " (+${fact.extra})" else ""
                // Only a value with an href is coloured as a link and made clickable, and failures
                // to open it are swallowed.
                Text(
                    fact.value + more,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (fact.href != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = fact.href?.let { href -> Modifier.clickable { runCatching { uri.openUri(href) } } } ?: Modifier,
                )
            }
        }
    }
}

/** Which definition governs the item, and whether the reader's copy agrees with the community's and where it differs. */
@Composable
fun DListDefinitionLine(resolved: ResolvedConcept) {
    // The parts are the source, then the agreement in lower case, then each difference in lower
    // case, all joined with " · ".
    val parts =
        listOf(readableToken(resolved.source.name), readableToken(resolved.agreement.name, capitalize = false)) +
            resolved.differences.map { readableToken(it.name, capitalize = false) }
    // The joined parts fill a single placeholder in the localized string.
    Text(
        text = stringRes(Res.string.dlist_definition_line, parts.joinToString(" · ")),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
