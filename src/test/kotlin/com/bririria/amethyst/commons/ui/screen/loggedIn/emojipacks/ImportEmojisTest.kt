/*
 * Tests emoji import end to end. An account on an in-process LocalRelay and LocalBlossom server
 * creates a pack, ImportEmojisDialog is fed a PNG file through its pickFiles parameter, and the
 * test then reads the newest pack event back from the relay to check the emoji's code and upload
 * URL. A second test covers emojiCodeOf on its own.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.nip30CustomEmojis.EmojiPackState
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.service.uploads.saveBlossomServers
import com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.display.ImportEmojisDialog
import com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.display.emojiCodeOf
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip30CustomEmojis.EmojiPackEvent
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ImportEmojisTest {
    @Test
    fun aPictureFileLandsInTheEmojiPackUnderItsFileName() {
        val relay = LocalRelay(log = {}).startAndWait()
        val blossom = LocalBlossom(log = {}).start()
        // The !! fails the test here if normalizeOrNull rejects the URL.
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("emoji").toFile()
        try {
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            // The login uses a fresh random key and knows only this relay.
            val account = runBlocking { AccountSessionManager(client, prefs, scope, setOf(relayUrl)).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // Uploads go to the Blossom servers saved on the account, so they must be saved before
            // the import.
            runBlocking { account.saveBlossomServers(listOf(blossom.baseUrl)) }
            val state = EmojiPackState(account)
            val pack = runBlocking { state.createPack("Cats") }
            // A blank 32×32 ARGB PNG whose file name has a space in it, which exercises how the
            // code is derived.
            val picture = folder.resolve("party cat.png").also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", it) }

            runUiTest {
                // pickFiles takes the place of the file chooser and returns the picture directly.
                setContent { ImportEmojisDialog(state, pack, AccountViewModel(account), onDismiss = {}, pickFiles = { listOf(picture) }) }
                onNodeWithText("Choose files").performClick()
                // The upload and the publish finish asynchronously, and the dialog's count message
                // shows they are done.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("1 emoji added").fetchSemanticsNodes().isNotEmpty() }
            }
            // maxBy createdAt picks the newest pack event the author has on the relay, and that
            // event must hold exactly one emoji.
            val stored = relay.query(listOf(Filter(authors = listOf(account.pubKey), kinds = listOf(EmojiPackEvent.KIND)))).maxBy { it.createdAt } as EmojiPackEvent
            val emoji = stored.emojis().single()
            // party cat.png gives party_cat: the extension is dropped and the space becomes an
            // underscore.
            assertEquals("party_cat", emoji.code)
            // The URL is the server base, then the hash of the one stored blob, then the file's
            // extension.
            assertEquals("${blossom.baseUrl}/${blossom.hashes().single()}.png", emoji.url)
        } finally {
            scope.cancel()
            client.close()
            relay.stop(1000)
            blossom.stop()
        }
    }

    @Test
    fun anEmojiCodeKeepsLettersDigitsAndUnderscores() {
        // Characters other than letters, digits and underscores do not survive, so party cat
        // (2).png yields party_cat_2, and ***.gif, which has none left, falls back to emoji.
        assertEquals("party_cat_2", emojiCodeOf("party cat (2).png"))
        assertEquals("emoji", emojiCodeOf("***.gif"))
    }
}
