/*
 * Tests KeyStorageController and PasswordKeyFile. Private keys are kept either in a keyring or in
 * a password-protected file, and LocalPreferences stores and loads accounts through the
 * controller. Password questions arrive as KeyPrompt values on storage.prompts.pending. A launched
 * collector answers them while the call that asks is suspended. The answerer must be started
 * before that call and cancelled after it, since its collect never ends on its own.
 */
package com.bririria.amethyst.commons.keystorage

import com.bririria.amethyst.commons.account.LocalPreferences
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.stubs.keyring.StandInKeyring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KeyStorageTest {
    /**
     * All files for one test live under this temporary folder.
     */
    private val folder = Files.createTempDirectory("keys").toFile()

    /**
     * Each name gets its own preferences store, but every store shares the one secret.key file in
     * the folder.
     */
    private fun prefs(
        name: String,
        storage: KeyStorageController,
    ) = LocalPreferences(AppPreferenceStores(File(folder, name)).getDataStore("accounts"), SecretEncryption(File(folder, "secret.key")), storage)

    /** Answers the controller's prompts in turn with [answers] (null cancels); records the prompts asked. */
    private fun CoroutineScope.answer(
        storage: KeyStorageController,
        asked: MutableList<KeyPrompt>,
        vararg answers: String?,
    ): Job =
        launch {
            // Null values are skipped, so only prompts that are actually asked get an answer.
            storage.prompts.pending.filterNotNull().collect { prompt ->
                val answer = answers[asked.size]
                asked += prompt
                // A null answer cancels the prompt instead of submitting text.
                if (answer == null) prompt.cancel() else prompt.submit(answer)
            }
        }

    @Test
    fun aKeyFileWrittenWithOtherIterationsStillOpensAfterAChange() {
        val file = File(folder, "older.bin")
        // The file is written with 1,000 iterations, unlike the default used when it is reopened
        // below.
        PasswordKeyFile(file, iterations = 1_000).apply {
            create("pw".toCharArray())
            put("a", "1")
        }
        // Reopened with the default iterations, the file still unlocks with the old password and
        // accepts a new entry.
        PasswordKeyFile(file).apply {
            assertTrue(unlock("pw".toCharArray()))
            put("b", "2")
        }
        val reopened = PasswordKeyFile(file)
        assertTrue(reopened.unlock("pw".toCharArray()))
        // Both the entry from before the change and the one after it read back.
        assertEquals("1" to "2", reopened.get("a") to reopened.get("b"))
    }

    @Test
    fun keysSavedInThePasswordFileComeBackOnlyWithItsPassword() =
        runBlocking {
            val file = PasswordKeyFile(File(folder, "keys.bin"))
            // With no keyring, the password file is the only place keys can go.
            val storage = KeyStorageController(keyring = null, keyFile = file)
            val prefs = prefs("run1", storage)
            val keys = KeyPair()
            // No keyring and no key file: a login is not kept.
            assertEquals(KeyStorageStatus.NotKept, storage.status.value)
            prefs.setDefaultAccount(AccountSettings(keys))
            // While the status is NotKept, setting the default account keeps nothing, so loading
            // gives null.
            assertNull(prefs.loadDefaultAccount())

            // Saving the keys makes the password file and remembers the account.
            storage.currentKeys = { keys }
            storage.onKeysSaved = { prefs.setDefaultAccount(AccountSettings(it)) }
            val asked = mutableListOf<KeyPrompt>()
            // The answerer is launched first; in runBlocking's single thread it runs when saveKeys
            // suspends on the prompt.
            val answering = answer(storage, asked, "correct horse")
            storage.saveKeys()
            answering.cancel()
            assertTrue(asked.single() is KeyPrompt.CreatePassword)
            assertEquals(KeyStorageStatus.PasswordFile(hasPassword = true, unlocked = true), storage.status.value)
            // The bytes are decoded leniently so that arbitrary file content does not throw; the
            // hex private key must not appear in them.
            assertFalse(keys.privKey!!.toHexKey() in file.file.readBytes().decodeToString(throwOnInvalidSequence = false))

            // The next start finds the file locked: no account until it is unlocked; a wrong password is refused.
            val nextStorage = KeyStorageController(keyring = null, keyFile = PasswordKeyFile(file.file))
            // A new controller and a new store stand for the next start of the app.
            val nextPrefs = LocalPreferences(AppPreferenceStores(File(folder, "run1")).getDataStore("accounts2"), SecretEncryption(File(folder, "secret.key")), nextStorage)
            // Copies the first run's account data under the new store's name; copyTo fails if the
            // target already exists.
            File(folder, "run1/accounts.preferences_pb").copyTo(File(folder, "run1/accounts2.preferences_pb"))
            // A fresh controller over an existing file reports a password but stays locked until
            // unlock.
            assertEquals(KeyStorageStatus.PasswordFile(hasPassword = true, unlocked = false), nextStorage.status.value)
            assertNull(nextPrefs.loadDefaultAccount())
            val unlockAsked = mutableListOf<KeyPrompt>()
            val unlocking = answer(nextStorage, unlockAsked, "wrong", "correct horse")
            assertTrue(nextStorage.unlock())
            unlocking.cancel()
            // The first prompt has wrongPassword false; after "wrong" is refused, the second has
            // it true and is then answered correctly.
            assertEquals(listOf(false, true), unlockAsked.map { (it as KeyPrompt.Unlock).wrongPassword })
            assertTrue(nextPrefs.loadDefaultAccount()!!.keyPair.privKey.contentEquals(keys.privKey))
        }

    @Test
    fun anUnreachableKeyringFallsBackToThePasswordFileUntilItAnswersAgain() =
        runBlocking {
            // Starting with an unreachable keyring sets the status to KeyringUnreachable.
            val keyring = StandInKeyring(reachable = false)
            val storage = KeyStorageController(keyring, PasswordKeyFile(File(folder, "keys.bin")))
            val prefs = prefs("run", storage)
            assertTrue(storage.status.value is KeyStorageStatus.KeyringUnreachable)

            // The login's key goes to a new password file.
            val keys = KeyPair()
            val asked = mutableListOf<KeyPrompt>()
            val answering = answer(storage, asked, "pw")
            // Here setDefaultAccount itself asks for a new password, since the key must go to the
            // password file.
            prefs.setDefaultAccount(AccountSettings(keys))
            answering.cancel()
            assertTrue(asked.single() is KeyPrompt.CreatePassword)
            assertTrue(prefs.loadDefaultAccount()!!.keyPair.privKey.contentEquals(keys.privKey))

            // Once the keyring answers again, keys go there.
            keyring.reachable = true
            // retry returns true once the keyring answers, and the status switches back to
            // Keyring.
            assertTrue(storage.retry())
            assertEquals(KeyStorageStatus.Keyring, storage.status.value)
            val other = KeyPair()
            prefs.setDefaultAccount(AccountSettings(other))
            // The keyring holds the hex private key under the hex public key.
            assertEquals(other.privKey!!.toHexKey(), keyring.read(other.pubKey.toHexKey()))
        }
}
