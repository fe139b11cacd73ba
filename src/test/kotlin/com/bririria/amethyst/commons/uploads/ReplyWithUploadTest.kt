/*
 * Replies to a note with a picture through the thread screen and follows the upload to the end. A
 * logged-in account with one local Blossom server posts a root note; a large noisy JPEG is handed
 * to the reply box by swapping in the attachment row composable. The UI must show the MEDIUM
 * preset and both sizes before the reply is sent. Then the reply in the cache, the Blossom and
 * relay logs, and the served bytes are checked: the blob was authorized by the account, scaled to
 * 1600 px, smaller than the original, and its URL was sent as the reply text.
 */
package com.bririria.amethyst.commons.uploads

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.onNodeWithContentDescription
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.service.uploads.saveBlossomServers
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.creators.uploads.LocalMediaAttachmentRow
import com.bririria.amethyst.commons.ui.screen.loggedIn.threadview.ThreadScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import java.awt.Color
import java.awt.image.BufferedImage
import java.net.URI
import java.nio.file.Files
import java.util.Collections
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ReplyWithUploadTest {
    @Test
    fun aPictureAttachedToAReplyIsCompressedUploadedWithAnAuthorizationAndItsUrlSent() {
        // The relay log is kept to prove the reply event was accepted.
        val relayLog = Collections.synchronizedList(ArrayList<String>())
        val relay = LocalRelay(log = { relayLog.add(it) }).startAndWait()
        val blossomLog = Collections.synchronizedList(ArrayList<String>())
        val blossom = LocalBlossom(log = { blossomLog.add(it) }).start()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("upload").toFile()
        try {
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val account = runBlocking { AccountSessionManager(client, prefs, scope, setOf(relayUrl)).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            runBlocking { account.saveBlossomServers(listOf(blossom.baseUrl)) }
            // The root note gives the thread screen something to reply to.
            val root = runBlocking { account.sendNote("a note to answer with a picture") }
            // A noisy 3000 × 2000 photo, which the default preset (MEDIUM) scales to 1600 px.
            val picture = folder.resolve("photo.jpg")
            val image = BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB)
            // A fixed seed makes the picture the same each run; coloring every fourth pixel with
            // random colors keeps the JPEG from shrinking to almost nothing.
            val random = java.util.Random(7)
            for (x in 0 until 3000 step 4) for (y in 0 until 2000 step 4) image.setRGB(x, y, Color(random.nextInt(0xFFFFFF)).rgb)
            ImageIO.write(image, "jpg", picture)

            runUiTest {
                setContent {
                    // The platform's row, as if the user had attached the picture.
                    CompositionLocalProvider(LocalMediaAttachmentRow provides { slot -> LaunchedEffect(Unit) { slot.onMediaChange(listOf(SelectedMedia.ofFile(picture))) } }) {
                        ThreadScreen(root.id, AccountViewModel(account), EmptyNav())
                    }
                }
                waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTextExactly("Medium · Images up to 1600 px")).fetchSemanticsNodes().isNotEmpty() }
                // The preview shows both sizes.
                waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Compressed: 1600 × 1066", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                // Exactly one node shows the original size, so the preview is not duplicated.
                onAllNodes(hasText("Original: 3000 × 2000", substring = true)).fetchSemanticsNodes().also { assertEquals(1, it.size) }
                onNodeWithContentDescription("Reply here").performClick()
                // The reply is the kind 1 note tagged "e" with the root id.
                waitUntil(timeoutMillis = 30_000) { LocalCache.notesMatching(Filter(kinds = listOf(1), tags = mapOf("e" to listOf(root.id)))).isNotEmpty() }
                // The relay must have accepted a kind 1 event whose logged text holds the Blossom
                // URL.
                waitUntil(timeoutMillis = 10_000) { relayLog.toList().any { it.startsWith("accepted kind 1") && blossom.baseUrl in it } }
            }

            val reply = LocalCache.notesMatching(Filter(kinds = listOf(1), tags = mapOf("e" to listOf(root.id)))).single().event!!
            val hash = blossom.hashes().single()
            // The upload of that hash carried an authorization signed by the account.
            assertTrue(blossomLog.toList().any { it.startsWith("PUT /upload $hash") && "authorized by ${account.pubKey}" in it }, blossomLog.toString())
            val url = reply.content.trim()
            // The reply text is the blob URL: server, hash and the .jpg extension.
            assertEquals("${blossom.baseUrl}/$hash.jpg", url)
            val served = URI(url).toURL().readBytes()
            // The served bytes hash to the name they are stored under.
            assertEquals(hash, sha256(served).toHexKey())
            assertTrue(served.size < picture.length())
            // The stored image is the scaled one, 1600 px wide.
            assertEquals(1600, ImageIO.read(served.inputStream()).width)
            assertTrue(relayLog.toList().any { it.startsWith("accepted kind 1 ${reply.id}") }, relayLog.toString())
        } finally {
            // The scope is cancelled first so account work stops before client and servers go
            // away.
            scope.cancel()
            client.close()
            relay.stop(1000)
            blossom.stop()
        }
    }
}
