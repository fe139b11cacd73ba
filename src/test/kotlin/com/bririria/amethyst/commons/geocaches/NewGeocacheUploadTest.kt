/*
 * Runs the new geocache screen end to end against a LocalRelay and a LocalBlossom. It logs in
 * through AccountSessionManager with temporary preferences and points the account's uploads at the
 * blossom server. A replaced attachment row hands the screen a picture file. The test types a
 * name, waits for the upload to enable Publish and clicks it, then fetches the published listing
 * back over a subscription to check every field.
 */
package com.bririria.amethyst.commons.geocaches

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.saveBlossomServers
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.creators.uploads.LocalMediaAttachmentRow
import com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.create.NewGeocacheScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.tags.geohash.GeoHash
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class NewGeocacheUploadTest {
    @Test
    fun aCacheWithAPictureGoesToTheRelayAndComesBackWithEveryField() {
        // The list is synchronized because the relay may log from its own threads while the UI
        // test scans it, and toList takes a copy before each scan.
        val relayLog = java.util.Collections.synchronizedList(ArrayList<String>())
        val relay = LocalRelay(log = { relayLog.add(it) }).startAndWait()
        val blossom = LocalBlossom(log = {}).start()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("geoupload").toFile()
        try {
            // Preferences and the secret key file live in the temporary folder, so nothing carries
            // over between runs.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            // The login uses a fresh key, so the listing fetched later is this run's only one.
            val account = runBlocking { AccountSessionManager(client, prefs, scope, setOf(relayUrl)).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // Saving the local blossom server as the account's server sends the picture upload
            // there.
            runBlocking { account.saveBlossomServers(listOf(blossom.baseUrl)) }
            val picture = folder.resolve("cache.png")
            // Writes a blank 40 by 30 RGB PNG to attach.
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
            val geohash = GeoHash.encode(48.8584, 2.2945, 9)
            runUiTest {
                setContent {
                    // The attachment row is replaced by one that hands the picture to the slot on
                    // first composition, so no file picker is opened.
                    CompositionLocalProvider(LocalMediaAttachmentRow provides { slot -> LaunchedEffect(Unit) { slot.onMediaChange(listOf(SelectedMedia.ofFile(picture))) } }) {
                        NewGeocacheScreen(geohash, AccountViewModel(account), EmptyNav())
                    }
                }
                onNodeWithTag("geocache_name").performTextInput("Iron lady")
                // Publish stays off while the picture uploads.
                waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithTag("geocache_publish").assertIsEnabled() }.isSuccess }
                // The button is scrolled into view first, because it may lie below the visible
                // part of the form.
                onNodeWithTag("geocache_publish").performScrollTo().performClick()
                // Waits for an accepted line with this prefix in the relay log, so the fetch below
                // finds the event.
                waitUntil(timeoutMillis = 30_000) { relayLog.toList().any { it.startsWith("accepted kind 37516") } }
            }
            val listing = fetch(client, relayUrl, Filter(kinds = listOf(GeocacheListingEvent.KIND), authors = listOf(account.pubKey))) as GeocacheListingEvent
            assertEquals("Iron lady", listing.cacheName())
            assertEquals(geohash, listing.geohash())
            // Besides the full geohash, the listing carries one g tag with its first four
            // characters.
            assertEquals(listOf(geohash.take(4)), listing.tags.filter { it[0] == "g" }.map { it[1] }.filter { it.length == 4 })
            // Only the name was typed, so the type, size and difficulty here are the screen's
            // defaults.
            assertEquals(listOf("traditional", "small"), listOf(listing.cacheType(), listing.cacheSize()))
            assertEquals(1.0, listing.difficulty())
            assertEquals(1, listing.images().size)
            // The single image URL points at the local blossom server, which shows the picture
            // went through the upload.
            assertEquals(true, listing.images().single().startsWith(blossom.baseUrl))
        } finally {
            // The scope is cancelled first so account work stops before the client and servers
            // close.
            scope.cancel()
            client.close()
            blossom.stop()
            relay.stop(1000)
        }
    }

    /**
     * Returns the first event the subscription delivers. Later events do not change a completed
     * future, and get throws a TimeoutException after 20 seconds.
     */
    private fun fetch(
        client: NostrClient,
        relay: NormalizedRelayUrl,
        filter: Filter,
    ): Event {
        val found = CompletableFuture<Event>()
        client.openReqSubscription(filters = mapOf(relay to listOf(filter)), listener = object : IRequestListener {
            override fun onEvent(relay: NormalizedRelayUrl, event: Event, isLive: Boolean) {
                found.complete(event)
            }
        })
        return found.get(20, TimeUnit.SECONDS)
    }
}
