/*
 * Shows one geocache listing, given its address string. The address is parsed to a cached
 * addressable note, which is loaded if missing and then observed. The screen therefore moves from
 * an error or loading text to the listing once its event arrives. The pin, the state strips and
 * the found text depend on the set of caches the account has found. If this cache is not in that
 * set, a button opens a log field whose send signs and publishes a found log.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarExtensibleWithBackButton
import com.bririria.amethyst.commons.ui.note.GeocacheSpecLine
import com.bririria.amethyst.commons.ui.note.geocachePoint
import com.bririria.amethyst.commons.ui.note.rememberGeocachePalette
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.map.geocachePin
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.rememberMyFoundCacheIds
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent

/**
 * The screen of `Route.GeocacheDetail`: the listing at [address] on a preview map with its state,
 * description, hint and pictures; "I found it" opens a log, whose send publishes a found log (kind 7516).
 */
@Composable
fun GeocacheDetailScreen(
    address: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Parsed once per address; an address that cannot be parsed gives null, and only the error
    // text shows under the bar.
    val note = remember(address) { Address.parse(address)?.let { LocalCache.getOrCreateAddressableNote(it) } }
    Column(Modifier.fillMaxSize()) {
        TopBarExtensibleWithBackButton(title = routeTitle, popBack = { nav.popBack() })
        // return@Column ends the outer column's content after the error text, so neither loading
        // nor listing follows.
        if (note == null) return@Column Text("Not a geocache address: $address", Modifier.padding(16.dp))
        // Keyed on the note, so the load is requested once per note and not on every
        // recomposition.
        LaunchedEffect(note) { accountViewModel.account.loadIfMissing(note) }
        val state by observeNote(note, accountViewModel)
        // Until the note's event is a listing (missing or of another type), only the loading text
        // shows; the observed state brings recomposition when the note changes.
        val listing = state.note.event as? GeocacheListingEvent ?: return@Column Text("Loading the geocache…", Modifier.padding(16.dp))
        val found = rememberMyFoundCacheIds(accountViewModel)
        // The pin's color, emoji and alpha depend on the listing, the found set and the palette,
        // and the found text reuses the same color.
        val pin = geocachePin(listing, found, rememberGeocachePalette())
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(listing.cacheName() ?: listing.dTag(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            GeocacheSpecLine(listing.cacheType(), listing.cacheSize(), listing.difficulty(), listing.terrain())
            // No map is drawn when geocachePoint gives no point.
            geocachePoint(listing)?.let { (lat, lon) -> locationPreviewMap(lat, lon, pin.color, pin.emoji, pin.alpha, 2f) }
            // Archived takes priority: the first-to-find strip shows only for an unarchived
            // first-to-find cache that has no winner yet.
            if (listing.isArchived()) archivedNoticeStrip() else if (listing.isFirstToFind() && listing.firstToFindWinner() == null) ftfAvailableStrip()
            if (listing.content.isNotBlank()) Text(listing.content)
            listing.hint()?.let { Text("Hint: $it", style = MaterialTheme.typography.bodySmall) }
            listing.images().forEach {
                MyAsyncImage(it, null, ContentScale.Fit, mainImageModifier = Modifier.fillMaxWidth(), accountViewModel = accountViewModel)
            }
            // Found means the listing's address value is in the account's found ids; otherwise the
            // log form is offered.
            if (listing.address().toValue() in found) {
                Text("You found this cache", color = pin.color, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("geocache_found"))
            } else {
                FoundLog(listing, accountViewModel)
            }
        }
    }
}

@Composable
private fun FoundLog(
    listing: GeocacheListingEvent,
    accountViewModel: AccountViewModel,
) {
    // Both states are keyed on the listing, so a different listing resets the form to closed and
    // empty.
    var writing by remember(listing) { mutableStateOf(false) }
    var text by remember(listing) { mutableStateOf("") }
    // Until the button is tapped only it shows, and this return ends the function after drawing
    // it.
    if (!writing) return Button(onClick = { writing = true }, content = foundItButtonContent)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f).testTag("geocache_log"), label = { Text("Your log") })
        // Signs a found log for the listing with the typed text (an empty text is allowed) and
        // sends it; nothing here closes the form or clears the text.
        IconButton(
            onClick = { accountViewModel.launchSigner { accountViewModel.account.let { it.sendAutomatic(it.sign(GeocacheListingEvent.foundLog(listing, text))) } } },
            modifier = Modifier.size(48.dp).testTag("geocache_send_log"),
            content = sendIcon,
        )
    }
}
