/*
 * Drives the desktop start screen with Compose UI tests against a session manager backed by a
 * fresh temporary preference store. The first test creates a key, saves it into a
 * password-protected file, and then builds a second session manager over the same stores to check
 * that unlocking brings back the same account. The second test checks two things. A malformed nsec
 * leaves the state LoggedOff with an error shown, and an npub login gives an account that cannot
 * write and whose signer holds no private key. Tests share nothing except the stores object passed
 * in explicitly.
 */
package com.bririria.amethyst.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip19Bech32.entities.NPub
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    /**
     * The default argument creates a new temporary directory on every call. A caller that needs a
     * second manager over the same data must pass its own stores, as the first test does.
     */
    private fun sessionManager(stores: AppPreferenceStores = AppPreferenceStores(Files.createTempDirectory("app").toFile())) =
        createSessionManager(NostrClient(), emptySet(), stores)

    @Test
    fun newUserCreatesAKeyAndTheirProfileNameShows() {
        // Kept in a variable so that the second session manager, built after the UI test, reads
        // the key file the first manager wrote.
        val stores = AppPreferenceStores(Files.createTempDirectory("app").toFile())
        val manager = sessionManager(stores)
        runUiTest {
            setContent { AppContent(manager) }
            onNodeWithText(APP_TITLE).assertExists()
            onNodeWithTag("new_key_name").performTextInput("Alice")
            onNodeWithTag("new_key_button").performClick()
            // Both waits are needed. The account flow turns LoggedIn before the composition has
            // shown the profile name.
            waitUntil(timeoutMillis = 30_000) { manager.accountContent.value is AccountState.LoggedIn }
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Logged in as Alice").fetchSemanticsNodes().isNotEmpty() }
            // With no keyring here, the key is kept once the user saves it in a password file.
            onNodeWithText("Keys are not kept on this device").assertExists()
            // Save opens the password form, so the next wait lets its first field appear before
            // any text is typed.
            onNodeWithText("Save").performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("key_storage_new_password").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("key_storage_new_password").performTextInput("pass phrase")
            onNodeWithTag("key_storage_new_password_again").performTextInput("pass phrase")
            onNodeWithText("Save keys").performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Keys kept in a password-protected file").fetchSemanticsNodes().isNotEmpty() }
        }
        // The next start logs into the same account once the key file is unlocked.
        val account = manager.loggedInAccount()!!
        val next = createSessionManager(NostrClient(), emptySet(), stores)
        // The key now lives only in the encrypted file, so logging into the default account fails
        // until the file is unlocked.
        assertFalse(runBlocking { next.loginWithDefaultAccount() })
        runBlocking {
            // Launched before unlock() so that an answer with the same pass phrase is ready for
            // the first prompt unlock raises. Both coroutines share runBlocking's thread.
            launch { next.keyStorage!!.prompts.pending.filterNotNull().first().submit("pass phrase") }
            assertTrue(next.keyStorage!!.unlock())
            // Login after unlocking is not immediate, so this polls every 20 ms and gives up after
            // 10 seconds.
            withTimeout(10_000) { while (next.loggedInAccount() == null) delay(20) }
        }
        // Matching public keys show that the key pair read from the file is the one created in the
        // UI.
        assertEquals(account.pubKey, next.loggedInAccount()?.pubKey)
    }

    @Test
    fun anNpubLogsInReadOnlyAndABadKeyStaysOnTheLoginScreen() {
        val manager = sessionManager()
        val npub = NPub.create(KeyPair().pubKey.toHexKey())
        runUiTest {
            setContent { AppContent(manager) }
            // Has the nsec prefix but no valid body, so parsing it fails.
            onNodeWithTag("login_key").performTextInput("nsec1notakey")
            onNodeWithTag("login_button").performClick()
            // Lets the click's work settle before the state and the error text are checked.
            waitForIdle()
            assertIs<AccountState.LoggedOff>(manager.accountContent.value)
            onNodeWithText("Not a key", substring = true).assertExists()
        }
        // Logs in directly, outside the UI, once the UI test has finished.
        val account = runBlocking { manager.login(npub) }
        assertEquals(false, account.isWriteable())
        // The cast reaches the internal key pair; a null private key means only the public key was
        // kept.
        assertNull((account.signer as com.bririria.quartz.nip01Core.signers.NostrSignerInternal).keyPair.privKey)
    }
}
