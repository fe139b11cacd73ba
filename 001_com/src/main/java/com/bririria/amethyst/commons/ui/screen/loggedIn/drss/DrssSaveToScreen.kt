/*
 * Composes a screen where the signed-in account adds the article at a given address to one of its
 * curation sets, removes it from one, or starts a new set that holds it. It observes DrssState's
 * version and writeList flows, so the set list is recomputed whenever either changes. It also
 * subscribes to the article's addressable note, so the title and the older list rows appear once
 * the event is cached. Every write is launched in the view model's scope on Dispatchers.IO inside
 * reportSignerErrors, so composition never waits on signing or publishing.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssemblerSubscription
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_lists_empty_sets
import com.bririria.amethyst.commons.resources.drss_new_collection_placeholder
import com.bririria.amethyst.commons.resources.drss_no_write_list
import com.bririria.amethyst.commons.resources.drss_save_to_title
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.nip51Lists.articleCurationSet.ArticleCurationSetEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch

/**
 * Per-article "Save to…" screen for DRSS.
 *
 * Shows the article title, a "+ New collection" row that creates a new curation set
 * with this article via [DrssState.newCollection], and a toggle row per writable
 * curation set that adds or removes the article via [DrssState.toggleSaved].
 *
 * [articleAddress] is parsed as an [Address]; nothing is shown if it does not parse.
 * The article note is loaded through an [EventFinderFilterAssemblerSubscription] so
 * its title appears once the event arrives.
 */
@Composable
fun DrssSaveToScreen(
    articleAddress: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Keying remember on the string means the address is parsed once per address. An unparsable
    // address makes the composable return early, before any subscription is set up, so the screen
    // stays empty.
    val article = remember(articleAddress) { Address.parse(articleAddress) } ?: return

    val account = accountViewModel.account
    val drss = account.drss

    // sets and olderLists below are keyed on this value, so any new version forces them to be read
    // again from drss instead of being kept from an earlier composition.
    val version by drss.version.collectAsStateWithLifecycle()
    val write by drss.writeList.collectAsStateWithLifecycle()
    // Also keyed on write, so the writable sets refresh when the write list arrives or changes,
    // even if version stays the same.
    val sets = remember(version, write) { drss.writableSets(30004) }
    val olderLists = remember(version) { drss.eventLists() }

    // Fetch a relay copy of the article so its title can be shown.
    val articleNote = remember(article) { LocalCache.getOrCreateAddressableNote(article) }
    // Registers articleNote with the event finder so its event can be fetched. The flow built
    // below is what observes the result.
    EventFinderFilterAssemblerSubscription(
        articleNote,
        accountViewModel.account,
        accountViewModel.dataSources().eventFinder,
    )
    val findEventFlow =
        remember(articleNote) {
            // mapLatest drops a pending mapping when a newer metadata state arrives. Events that
            // are not long-form content map to null, which hides the title and the older-list
            // rows.
            articleNote
                .flow()
                .metadata.stateFlow
                .mapLatest { it.note.event as? LongFormContentEvent }
        }
    // The initial value reads the note's current event, so an article already in the cache shows
    // its title on the first frame rather than after the first emission.
    val articleEvent by findEventFlow.collectAsStateWithLifecycle(articleNote.event as? LongFormContentEvent)

    DrssScreenFrame(stringRes(Res.string.drss_save_to_title), nav) {
        articleEvent?.title()?.let { title ->
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            HorizontalDivider()
        }

        // Remembered so that DrssCreateRow receives the same lambda across recompositions unless a
        // key changes. The lambda returns Unit right after launching and does not wait for the
        // collection to be created.
        val onCreate =
            remember(accountViewModel, drss, article, account) {
                { name: String ->
                    accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                        accountViewModel.reportSignerErrors { drss.newCollection(name, article, account) }
                    }
                    Unit
                }
            }
        DrssCreateRow(placeholder = stringRes(Res.string.drss_new_collection_placeholder), onCreate = onCreate)

        // A missing write list only adds a hint. The create row above is shown either way.
        if (write == null) DrssHint(stringRes(Res.string.drss_no_write_list))
        HorizontalDivider()

        if (sets.isEmpty()) DrssHint(stringRes(Res.string.drss_lists_empty_sets))

        // Yields true only when ev is an ArticleCurationSetEvent whose public item addresses
        // contain article.toValue(). A null event or any other event kind counts as not in the
        // list.
        val isInList =
            remember(article) {
                { ev: Event? -> (ev as? ArticleCurationSetEvent)?.publicItemAddressIds()?.contains(article.toValue()) == true }
            }

        // The list is composed when either source has entries. When both are empty, only the hints
        // above are shown.
        if (sets.isNotEmpty() || olderLists.isNotEmpty()) {
            LazyColumn(Modifier.fillMaxWidth()) {
                // Keying each row by the set's address value keeps each row's remembered state
                // attached to the right set when sets reorder or change.
                items(sets, key = { it.note.address.toValue() }) { set ->
                    val onToggle =
                        remember(accountViewModel, drss, set, article, account) {
                            { _: Boolean ->
                                accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                                    // The Boolean passed by the row is ignored. toggleSaved gets
                                    // only the set and article addresses and decides by itself
                                    // whether to add or remove.
                                    accountViewModel.reportSignerErrors { drss.toggleSaved(set.note.address, article, account) }
                                }
                                Unit
                            }
                        }
                    DrssToggleRow(
                        note = set.note,
                        folder = set.folder,
                        isInList = isInList,
                        onToggle = onToggle,
                        accountViewModel = accountViewModel,
                    )
                }

                // Older list rows appear only after the article event has loaded, so olderLists
                // can be non-empty while none of its rows are shown yet.
                if (articleEvent != null) {
                    drssEventListRows(
                        lists = olderLists,
                        articleNote = articleNote,
                        accountViewModel = accountViewModel,
                        showLabels = true,
                    )
                }
            }
        }
    }
}
