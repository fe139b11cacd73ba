package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent
import kotlinx.coroutines.flow.map

/**
 * The addresses (`kind:pubkey:d`) of the listings the account logged as found (its kind-7516 logs),
 * brought from its relays while shown and kept up to date from the cache.
 */
@Composable
fun rememberMyFoundCacheIds(accountViewModel: AccountViewModel): Set<String> {
    val account = accountViewModel.account
    val filter = remember(account) { Filter(authors = listOf(account.pubKey), kinds = listOf(GeocacheListingEvent.FOUND_LOG_KIND)) }
    DisposableEffect(account) {
        val subId = account.client.newSubId()
        account.client.openReqSubscription(subId, account.finderRelays().associateWith { listOf(filter) }, account.consumer)
        onDispose { account.client.close(subId) }
    }
    val found by remember(account) {
        account.cache.observeNotes(filter).map { notes ->
            notes.flatMapTo(HashSet()) { note -> note.event?.tags.orEmpty().filter { it.size >= 2 && it[0] == "a" }.map { it[1] } }
        }
    }.collectAsState(emptySet())
    return found
}
