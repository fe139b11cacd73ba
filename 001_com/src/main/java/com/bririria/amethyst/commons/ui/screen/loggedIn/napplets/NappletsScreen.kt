/*
 * Lists napplet manifests published by followed authors. It starts the account's napplet
 * subscription, watches the local cache for notes of the two listed kinds, and keeps only valid
 * `NappletManifest` events whose author passes the account's follow filter. The result is shown as
 * a scrolling list, or as a centered message when nothing matches.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.napplets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.napplet_none_found
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.platform.AppBottomBar
import com.bririria.amethyst.commons.ui.screen.loggedIn.napplets.datasource.NappletsFilterAssemblerSubscription
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip5dNapplets.NappletManifest

@Composable
fun NappletsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    NappletsFilterAssemblerSubscription(accountViewModel)

    // `remember` keeps one cache flow across recompositions, so collection is not restarted each
    // time; the list reads as empty until the flow first emits.
    val notes by
        remember {
            LocalCache.observeNotes(
                Filter(
                    kinds = listOf(15129, 35129),
                ),
            )
        }.collectAsStateWithLifecycle(emptyList())

    val followFilter by accountViewModel.account.liveNappletsFollowLists.collectAsStateWithLifecycle()

    val filtered =
        remember(notes, followFilter) {
            // Recomputed only when the notes or the follow filter change. A note survives only if
            // its event is a `NappletManifest`, passes `isValid()`, and its `pubKey` matches the
            // follow filter.
            notes.filter { note ->
                val evt = note.event
                evt is NappletManifest && evt.isValid() && followFilter.matchAuthor(evt.pubKey)
            }
        }

    Scaffold(
        topBar = { NappletsTopBar(accountViewModel, nav) },
        bottomBar = {
            AppBottomBar(Route.Napplets, nav, accountViewModel) { route ->
                if (route != Route.Napplets) {
                    // Tapping the tab that is already open does nothing, so the screen is not
                    // pushed again onto itself.
                    nav.navBottomBar(route)
                }
            }
        },
    ) { padding ->
        if (filtered.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringRes(Res.string.napplet_none_found),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // Keying rows by event id lets the list keep each row's state when notes are added
                // or reordered.
                items(filtered, key = { it.idHex }) { note ->
                    NappletsScreenItem(note, accountViewModel, nav)
                }
            }
        }
    }
}
