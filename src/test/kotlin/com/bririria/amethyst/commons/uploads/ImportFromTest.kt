/*
 * Exercises the media servers screen's "Import from…" flow: the account lists two of its own
 * Blossom servers, and two other Blossom servers act as sources. A helper uploads test blobs with
 * the account's own authorization. The UI adds both sources, scans them, then copies every blob
 * the user's servers lack. The second server's request log shows the copy order: files missing
 * from more servers go first.
 */
package com.bririria.amethyst.commons.uploads

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.amethyst.commons.service.uploads.saveBlossomServers
import com.bririria.amethyst.commons.ui.actions.mediaServers.MediaServersScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomClient
import com.bririria.stubs.blossom.LocalBlossom
import com.bririria.stubs.relay.LocalRelay
import com.bririria.testing.runUiTest
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ImportFromTest {
    @Test
    fun importFromCopiesWhatTheUsersServersLackTheFilesMissingMostFirst() {
        val relay = LocalRelay(log = {}).startAndWait()
        val relayUrl = RelayUrlNormalizer.normalizeOrNull("ws://127.0.0.1:${relay.boundPort}")!!
        val sourceOne = LocalBlossom(log = {}).start()
        val sourceTwo = LocalBlossom(log = {}).start()
        val mine = LocalBlossom(log = {}).start()
        // Records the second server's log lines so the upload order can be read after the import.
        val secondLog = Collections.synchronizedList(ArrayList<String>())
        val mySecond = LocalBlossom(log = { secondLog.add(it) }).start()
        val client = NostrClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = Files.createTempDirectory("import").toFile()
        try {
            // Preferences and the secret key live in a temporary folder so nothing outside it is
            // touched.
            val prefs = LocalPreferences(AppPreferenceStores(folder).getDataStore("accounts"), SecretEncryption(folder.resolve("secret.key")))
            val account = runBlocking { AccountSessionManager(client, prefs, scope, setOf(relayUrl)).login(NSec.create(KeyPair().privKey!!.toHexKey())) }
            // The account's Blossom server list, in this order, is what the screen shows and the
            // import copies to.
            runBlocking { account.saveBlossomServers(listOf(mine.baseUrl, mySecond.baseUrl)) }
            val blossom = BlossomClient()
            // Uploads text as a blob to one server with an upload authorization signed by the
            // account, returning its hex SHA-256.
            fun put(
                server: LocalBlossom,
                text: String,
            ): String {
                val bytes = text.toByteArray()
                val hash = sha256(bytes).toHexKey()
                val auth = runBlocking { BlossomAuthorizationEvent.createUploadAuth(hash, bytes.size.toLong(), "", account.signer) }
                runBlocking { blossom.upload(server.baseUrl, bytes, "text/plain", auth.toAuthorizationHeader()) }
                return hash
            }
            // B, on the first source, is already on my first server; A, on the second source, is on none of mine.
            val b = put(sourceOne, "file B")
            put(mine, "file B")
            val a = put(sourceTwo, "file A")

            runUiTest {
                setContent { MediaServersScreen(AccountViewModel(account)) }
                // Waiting for the second server's URL means the saved server list has loaded.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(mySecond.baseUrl)).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Import from…").performClick()
                listOf(sourceOne, sourceTwo).forEach { source ->
                    onAllNodes(hasSetTextAction())[1].performTextInput(source.baseUrl)
                    onNodeWithText("Add source").performClick()
                    // Each add must settle before the next URL is typed into the field.
                    waitForIdle()
                }
                onNodeWithText("Scan").performClick()
                // Each source found one blob, so the text appears twice.
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Found(1)")).fetchSemanticsNodes().size == 2 }
                // A is needed on both of the user's servers and B only on the second, which is two
                // distinct files.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("2 files to copy")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Import").performClick()
                // Both files ended up on every server that lacked them.
                waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Copied 2 of 2")).fetchSemanticsNodes().isNotEmpty() }
            }
            assertEquals(setOf(a, b), mine.hashes())
            assertEquals(setOf(a, b), mySecond.hashes())
            // A is missing from two servers, B from one: A is copied first.
            assertEquals(listOf(a, b), secondLog.toList().filter { it.startsWith("PUT /upload") }.map { it.split(' ')[2] })
        } finally {
            // The scope is cancelled first so account work stops before client and servers go
            // away.
            scope.cancel()
            client.close()
            relay.stop(1000)
            listOf(sourceOne, sourceTwo, mine, mySecond).forEach { it.stop() }
        }
    }
}
