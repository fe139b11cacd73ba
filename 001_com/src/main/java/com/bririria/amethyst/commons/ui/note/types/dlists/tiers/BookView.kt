/*
 * Shows one Book entry from a decentralized list. BookView reads the book's fields from the
 * event's tags and lays out a kicker, the cover beside the title, author and details, link
 * buttons, subjects, related shelves, an attribution line and any remaining fields. When the item
 * belongs to a listed note, Shelves subscribes to that note, waits for its header event and
 * observes the list's items. It then builds two shelves off the main thread with buildShelves and
 * hands each to Shelf, a scrolling row of covers that open the book's screen. Subjects shows a few
 * top subjects and a tap to expand the rest.
 */
package com.bririria.amethyst.commons.ui.note.types.dlists.tiers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.decentralizedLists.DListImageShape
import com.bririria.amethyst.commons.decentralizedLists.DListItemView
import com.bririria.amethyst.commons.decentralizedLists.DListLink
import com.bririria.amethyst.commons.decentralizedLists.ResolvedConcept
import com.bririria.amethyst.commons.decentralizedLists.tiers.Book
import com.bririria.amethyst.commons.decentralizedLists.tiers.BookFields
import com.bririria.amethyst.commons.decentralizedLists.tiers.bookOf
import com.bririria.amethyst.commons.decentralizedLists.tiers.booksByAuthor
import com.bririria.amethyst.commons.decentralizedLists.tiers.similarBooks
import com.bririria.amethyst.commons.decentralizedLists.tiers.topSubjects
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chips_n_more
import com.bririria.amethyst.commons.resources.dlist_book_attribution
import com.bririria.amethyst.commons.resources.dlist_book_by
import com.bririria.amethyst.commons.resources.dlist_book_more_by
import com.bririria.amethyst.commons.resources.dlist_book_pages
import com.bririria.amethyst.commons.resources.dlist_book_similar
import com.bririria.amethyst.commons.resources.dlist_book_subjects
import com.bririria.amethyst.commons.resources.show_less
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.types.dlists.DListDefinitionLine
import com.bririria.amethyst.commons.ui.note.types.dlists.DListKicker
import com.bririria.amethyst.commons.ui.note.types.dlists.DListLinkButtons
import com.bririria.amethyst.commons.ui.note.types.dlists.DListMoreFields
import com.bririria.amethyst.commons.ui.note.types.dlists.DListPicture
import com.bririria.amethyst.commons.ui.note.types.dlists.observeListItems
import com.bririria.amethyst.commons.ui.note.types.trust.TrustSectionLabel
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

@Composable
fun BookView(
    event: Event,
    resolved: ResolvedConcept,
    hinted: DListItemView,
    links: List<DListLink>,
    listedNote: Note?,
    openList: () -> Unit,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val definition = resolved.governing
    // Book details are parsed from the event's tags.
    val book = remember(event) { bookOf(event.tags) } ?: return

    // Everything from here on runs only when bookOf found a Book; otherwise the composable emits
    // nothing, not even the kicker.
    DListKicker(MaterialSymbols.MenuBook, definition.singular, openList = openList)

    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // The cover is drawn 160.dp in portrait shape, with the book symbol as the fallback icon.
        DListPicture(book.cover, null, 160.dp, accountViewModel = accountViewModel, shape = DListImageShape.PORTRAIT, fallbackIcon = MaterialSymbols.MenuBook)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = book.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            book.author?.let { Text(text = stringRes(Res.string.dlist_book_by, it), style = MaterialTheme.typography.titleMedium) }
            // listOfNotNull drops each missing part, so a book with only a year and a page count
            // shows just those two, joined by a middle dot.
            val meta =
                listOfNotNull(
                    book.year,
                    book.pages?.let { pluralStringRes(Res.plurals.dlist_book_pages, it, it) },
                    book.language,
                )
            if (meta.isNotEmpty()) {
                Text(
                    text = meta.joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    DListLinkButtons(links)

    // Subjects is called only with a non-empty list, but it still checks what it shows, because
    // topSubjects may return fewer.
    if (book.subjects.isNotEmpty()) Subjects(book.subjects)

    // The related shelves need the note that lists this item; without it they are skipped.
    listedNote?.let { listItem ->
        Shelves(
            event = event,
            book = book,
            listedNote = listItem,
            resolved = resolved,
            accountViewModel = accountViewModel,
            nav = nav,
        )
    }

    Text(
        text = stringRes(Res.string.dlist_book_attribution),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // The fields the hinted view already used, plus every Book field shown above, are left out of
    // DListMoreFields so nothing appears twice.
    val used = remember(hinted) { hinted.usedFields + BookFields.ALL }
    DListMoreFields(
        moreFields = hinted.moreFields.filter { it.field !in used },
        undeclared = hinted.undeclared.filter { it.field !in used },
        noun = definition.singular,
    )
    DListDefinitionLine(resolved)
}

/** The work's top subjects, with the rest one tap away. */
@Composable
private fun Subjects(all: List<String>) {
    // rememberSaveable keeps the expanded state across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    // Only the top SUBJECTS_SHOWN subjects, as ranked by topSubjects, are shown before expanding.
    val few = remember(all) { topSubjects(all, SUBJECTS_SHOWN) }
    // Once expanded, the top subjects stay first and the rest follow in their original order.
    val shown = if (open) few + all.filter { it !in few } else few
    if (shown.isEmpty()) return
    // hidden is counted from the short list, not from what is shown. For example, 10 subjects with
    // 4 shown give 6, and the toggle stays visible while open so it can offer "show less".
    val hidden = all.size - few.size

    Column(verticalArrangement = Arrangement.Top) {
        TrustSectionLabel(stringRes(Res.string.dlist_book_subjects))
        Text(text = shown.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (hidden > 0) {
            Text(
                text = if (open) stringRes(Res.string.show_less) else pluralStringRes(Res.plurals.chips_n_more, hidden, hidden),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable { open = !open },
            )
        }
    }
}

/**
 * Other Books from the same list: those by the same author and similar ones. A shelf with nothing on it is not shown.
 */
@Composable
private fun Shelves(
    event: Event,
    book: Book,
    listedNote: Note,
    resolved: ResolvedConcept,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The subscription keeps the listed note's events requested from relays while this is
    // composed.
    EventFinderFilterAssemblerSubscription(listedNote, accountViewModel.account, accountViewModel.dataSources().eventFinder)
    val headerFlow =
        remember(listedNote) {
            listedNote.flow().metadata.stateFlow
                .mapLatest { it.note.event as? Event }
        }
    val header =
        headerFlow
            .collectAsStateWithLifecycle(listedNote.event as? Event)
            .value ?: return

    val items = observeListItems(listedNote, header, accountViewModel)
    // Building the shelves runs off the main thread.
    val (byAuthor, similar) =
        produceState(emptyList<Pair<Note, Book>>() to emptyList(), items, book, event) {
            value = withContext(Dispatchers.Default) { items.buildShelves(book, event) }
        }.value

    // The author shelf also needs a non-null author, because its heading names the author.
    if (byAuthor.isNotEmpty() && book.author != null) {
        Shelf(stringRes(Res.string.dlist_book_more_by, book.author), byAuthor, accountViewModel, nav)
    }
    if (similar.isNotEmpty()) {
        Shelf(stringRes(Res.string.dlist_book_similar), similar, accountViewModel, nav)
    }
}

/** One row of covers. Each opens the Book's own screen. */
@Composable
private fun Shelf(
    heading: String,
    books: List<Pair<Note, Book>>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    TrustSectionLabel(heading)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // book0 is the list item's note, used for navigation, and shelved is the Book parsed from
        // it, used for display.
        books.forEach { (book0, shelved) ->
            Column(
                modifier =
                    Modifier
                        .width(80.dp)
                        .clickable { routeFor(book0, accountViewModel.account)?.let { nav.nav(it) } },
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shelf covers use the same portrait shape and fallback as the main cover, at a
                // smaller 114.dp.
                DListPicture(
                    shelved.cover,
                    null,
                    114.dp,
                    accountViewModel = accountViewModel,
                    shape = DListImageShape.PORTRAIT,
                    fallbackIcon = MaterialSymbols.MenuBook,
                )
                // Long titles are cut to two lines with an ellipsis so the 80.dp columns stay
                // aligned.
                Text(
                    text = shelved.title,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Maximum number of Books on each related shelf. */
private const val SHELF = 6

/** How many subjects show before the rest are collapsed. */
private const val SUBJECTS_SHOWN = 4

/**
 * The shelves for [book] from the list's items: other Books by the same author, then similar Books
 * (sharing subjects, most shared first) not already on the first shelf; [event] itself and items
 * that do not read as a Book are left out, and each shelf holds at most [SHELF].
 */
private fun List<Note>.buildShelves(
    book: Book,
    event: Event,
): Pair<List<Pair<Note, Book>>, List<Pair<Note, Book>>> {
    // A note is kept only if it has an event, that event's id differs from the viewed event's, and
    // bookOf can parse its tags. Each kept note is paired with its parsed Book.
    val others = mapNotNull { note -> note.event?.takeIf { it.id != event.id }?.let { ev -> bookOf(ev.tags)?.let { note to it } } }
    // The SHELF limit applies after matching by author, so at most six books show.
    val byAuthor = booksByAuthor(book, others).take(SHELF)
    // Books already on the author shelf are removed before the limit is applied, so the similar
    // shelf can still fill six places.
    val similar = similarBooks(book, others).filter { it !in byAuthor }.take(SHELF)
    // The map turns the matched notes back into note and Book pairs for display. If a note occurs
    // twice, toMap keeps the Book from its last occurrence.
    val books = others.toMap()
    return byAuthor.map { it to books.getValue(it) } to similar.map { it to books.getValue(it) }
}
