/*
 * Chooses where private keys go and publishes that choice as a status flow for the screens. Every
 * keyring call goes through onKeyring, which turns an unreachable keyring into a null result and
 * switches the status to KeyringUnreachable. After that, reads and writes use the password file.
 * Anything that needs a password or a key suspends on prompts until the dialog answers. Slow key
 * derivation runs on the default dispatcher.
 */
package com.bririria.amethyst.commons.keystorage

import com.bririria.amethyst.commons.account.AccountSessionManager
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Keeps the users' private keys: in the OS [keyring] when there is one and it answers, else in
 * the password-protected [keyFile]. With no keyring and no key file, keys are not kept until the
 * user saves them ([saveKeys] makes the file). When the keyring does not answer, its keys fall
 * back to the key file until [retry] reaches it again.
 *
 * Passwords and keys are asked through [prompts]; [openRoute] is called with the route an
 * action names once that action succeeded.
 */
class KeyStorageController(
    private val keyring: OsKeyring?,
    private val keyFile: PasswordKeyFile,
    private val openRoute: (Route) -> Unit = {},
) {
    // Why the last keyring probe or call failed, or null when it answered. It stays set until
    // retry probes again.
    private var keyringError: String? = null
    private val state = MutableStateFlow<KeyStorageStatus>(KeyStorageStatus.NotKept)

    val status: StateFlow<KeyStorageStatus> = state

    val prompts = KeyPrompts()

    /** The logged-in account's keys, which [saveKeys] keeps; set by the session. */
    var currentKeys: () -> KeyPair? = { null }

    /** Told of keys that [saveKeys] kept, so that the session logs into them at the next start. */
    var onKeysSaved: suspend (KeyPair) -> Unit = {}

    // The probe must come first so that the first status shows whether the keyring answers.
    init {
        probeKeyring()
        refresh()
    }

    private val keyringReachable: Boolean get() = keyring != null && keyringError == null

    private fun probeKeyring() {
        keyringError =
            try {
                keyring?.check()
                null
            } catch (e: KeyringUnreachableException) {
                e.message ?: e.toString()
            }
    }

    // A present keyring always decides the status, reachable or not, even when a key file also
    // exists.
    private fun refresh() {
        state.value =
            when {
                keyring != null && keyringError == null -> KeyStorageStatus.Keyring
                keyring != null -> KeyStorageStatus.KeyringUnreachable(keyringError!!)
                keyFile.exists() -> KeyStorageStatus.PasswordFile(hasPassword = true, unlocked = keyFile.isUnlocked)
                else -> KeyStorageStatus.NotKept
            }
    }

    // Returns null when there is no usable keyring or the call just failed. A failure is recorded
    // and republished, so later calls skip the keyring. For write and delete a non-null result
    // means Unit came back and the call went through.
    private fun <T> onKeyring(block: OsKeyring.() -> T): T? {
        if (!keyringReachable) return null
        return try {
            keyring!!.block()
        } catch (e: KeyringUnreachableException) {
            keyringError = e.message ?: e.toString()
            refresh()
            null
        }
    }

    /** Tries the keyring again; true if it answers now. */
    suspend fun retry(route: Route? = null): Boolean {
        probeKeyring()
        refresh()
        if (keyringReachable) route?.let(openRoute)
        return keyringReachable
    }

    /** Asks for the key file's password until it opens the file or the user cancels; true once open. */
    suspend fun unlock(route: Route? = null): Boolean {
        if (!keyFile.exists()) return false
        var wrong = false
        // Loops on wrong passwords and passes wrong=true to the next prompt so the dialog can say
        // so. A cancel returns false with the status unchanged.
        while (!keyFile.isUnlocked) {
            val password = prompts.ask(KeyPrompt.Unlock(wrong)) ?: return false
            // Key derivation takes a moment: kept off the caller's (often the UI's) thread.
            wrong = !withContext(Dispatchers.Default) { keyFile.unlock(password.toCharArray()) }
        }
        refresh()
        route?.let(openRoute)
        return true
    }

    /**
     * Keeps [keys]' private key: in the keyring, else in the key file (asking for its password,
     * or for a new one when [createFile] holds or the keyring fell back to it). False when it
     * is not kept.
     */
    suspend fun save(
        keys: KeyPair,
        createFile: Boolean = false,
    ): Boolean {
        val privKey = keys.privKey ?: return false
        val account = keys.pubKey.toHexKey()
        // write returns Unit, so a non-null result means the keyring took the key; null falls
        // through to the file.
        if (onKeyring { write(account, privKey.toHexKey()) } != null) return true
        if (!keyFile.exists()) {
            // With no file, one is made only when createFile is set or when a keyring exists but
            // has failed.
            if (!createFile && keyring == null) return false
            val password = prompts.ask(KeyPrompt.CreatePassword()) ?: return false
            withContext(Dispatchers.Default) { keyFile.create(password.toCharArray()) }
        }
        // Right after create the file is already unlocked, so this returns true at once. An
        // existing locked file asks for its password here.
        if (!unlock()) return false
        keyFile.put(account, privKey.toHexKey())
        refresh()
        return true
    }

    /** Keeps the logged-in keys (or, with no one logged in, the key the user enters), making the key file if needed. */
    suspend fun saveKeys() {
        // Logged-in keys without a private half count as no login, so the user is asked to paste a
        // key.
        val keys = currentKeys()?.takeIf { it.privKey != null } ?: askKey() ?: return
        if (save(keys, createFile = true)) onKeysSaved(keys)
    }

    // Repeats the prompt, with an error, until the text parses to a key that has a private half. A
    // parse failure and a public-only key get the same message.
    private suspend fun askKey(): KeyPair? {
        var error: String? = null
        while (true) {
            val text = prompts.ask(KeyPrompt.EnterKey(error)) ?: return null
            val keys =
                try {
                    AccountSessionManager.parseKey(text)
                } catch (e: IllegalArgumentException) {
                    null
                }
            if (keys?.privKey != null) return keys
            error = "Not a private key: paste an nsec or a hex private key"
        }
    }

    /** The private key kept for [pubKey]; null when none is kept or the key file is locked. */
    fun load(pubKey: HexKey): ByteArray? {
        // The keyring is asked first. A miss there, or an unreachable keyring, falls back to the
        // key file when it is unlocked.
        val secret = onKeyring { read(pubKey) } ?: keyFile.takeIf { it.isUnlocked }?.get(pubKey)
        return secret?.hexToByteArray()
    }

    /** Forgets [pubKey]'s private key wherever it is kept. */
    fun forget(pubKey: HexKey) {
        onKeyring { delete(pubKey) }
        // A locked file is left untouched, so a key kept there stays until the file is unlocked.
        if (keyFile.isUnlocked) keyFile.remove(pubKey)
    }
}
