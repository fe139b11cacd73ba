/*
 * Saves, loads and clears the one default account, plus a wallet address per account, in
 * preferences stores. seal encrypts a secret and Base64-encodes it, and open reverses both. When
 * key storage holds a private key, the store keeps a marker in its place, and load and clear
 * follow that marker to the storage. All four account entries are written and removed together, so
 * a saved account never mixes with an earlier one's entries.
 */
package com.bririria.amethyst.commons.account

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.bririria.amethyst.commons.keystorage.KeyStorageController
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import kotlinx.coroutines.flow.first
import java.util.Base64

/**
 * The account the program logs into at start, kept in [store]: its public key and, encrypted
 * with [encryption], its private key (or the NIP-46 signer's address and transport key).
 * With [keyStorage], the private key is kept there instead (keyring or password file), and an
 * account whose key it does not keep is not remembered. Transient accounts are never written.
 */
class LocalPreferences(
    private val store: DataStore<Preferences>,
    private val encryption: SecretEncryption = SecretEncryption(),
    val keyStorage: KeyStorageController? = null,
    /** Where each account's wallet connection is kept (apart from [store], whose account entries a login rewrites). */
    private val walletStore: DataStore<Preferences> = store,
) {
    /** Saves [settings] as the account to log into next time (unless transient); returns them. */
    suspend fun setDefaultAccount(settings: AccountSettings): AccountSettings {
        // A transient account also wipes the account saved before it, so the next start logs into
        // nothing.
        if (settings.transientAccount) {
            clearDefaultAccount()
            return settings
        }
        val keptInStorage = keyStorage != null && settings.keyPair.privKey != null
        // If key storage fails to save the key, nothing is remembered: the earlier default is
        // cleared as well.
        if (keptInStorage && !keyStorage!!.save(settings.keyPair)) {
            clearDefaultAccount()
            return settings
        }
        store.edit { prefs ->
            listOf(PUBKEY, PRIVKEY, BUNKER, TRANSPORT).forEach { prefs.remove(it) }
            prefs[PUBKEY] = settings.pubKeyHex
            if (keptInStorage) {
                prefs[PRIVKEY] = KEPT_IN_STORAGE
            } else {
                settings.keyPair.privKey?.let { prefs[PRIVKEY] = seal(it) }
            }
            settings.bunkerUri?.let { prefs[BUNKER] = it }
            settings.transportKey?.privKey?.let { prefs[TRANSPORT] = seal(it) }
        }
        return settings
    }

    /** The saved account, or null when none is saved or its keys can't be read back. */
    suspend fun loadDefaultAccount(): AccountSettings? {
        val prefs = store.data.first()
        val pubKey = prefs[PUBKEY] ?: return null
        val privKey =
            prefs[PRIVKEY]?.let {
                // This return leaves loadDefaultAccount itself. A key the storage no longer has,
                // or a sealed key that will not open, gives no account at all, not a read-only
                // one.
                if (it == KEPT_IN_STORAGE) keyStorage?.load(pubKey) ?: return null else open(it) ?: return null
            }
        val keyPair = if (privKey != null) KeyPair(privKey = privKey) else KeyPair(pubKey = pubKey.hexToByteArray())
        // The private key must derive the stored public key; a mismatch gives no account.
        if (keyPair.pubKey.toHexKey() != pubKey) return null
        // A transport key that will not open is dropped, and the settings are returned without
        // one.
        val transport = prefs[TRANSPORT]?.let { open(it) }?.let { KeyPair(privKey = it) }
        return AccountSettings(keyPair, bunkerUri = prefs[BUNKER], transportKey = transport)
    }

    suspend fun clearDefaultAccount() {
        val prefs = store.data.first()
        // Read before the edit, because the edit removes the marker that says the key lives in
        // storage.
        if (prefs[PRIVKEY] == KEPT_IN_STORAGE) prefs[PUBKEY]?.let { keyStorage?.forget(it) }
        store.edit { prefs -> listOf(PUBKEY, PRIVKEY, BUNKER, TRANSPORT).forEach { prefs.remove(it) } }
    }

    /** Keeps [uri], the NWC wallet address of the account [npub] (it holds a secret: sealed). */
    suspend fun setNwcConnection(
        npub: String,
        uri: String,
    ) {
        // Written to walletStore, so clearing or rewriting the default account leaves wallet
        // addresses alone when the two stores differ.
        walletStore.edit { it[nwcKey(npub)] = seal(uri.encodeToByteArray()) }
    }

    suspend fun loadNwcConnection(npub: String): String? = walletStore.data.first()[nwcKey(npub)]?.let { open(it) }?.decodeToString()

    suspend fun clearNwcConnection(npub: String) {
        walletStore.edit { it.remove(nwcKey(npub)) }
    }

    /**
     * One entry per account: the prefix nwc_ followed by the npub.
     */
    private fun nwcKey(npub: String) = stringPreferencesKey("nwc_$npub")

    private fun seal(secret: ByteArray): String = Base64.getEncoder().encodeToString(encryption.encrypt(secret))

    /**
     * Only IllegalArgumentException becomes null; Base64 decoding throws it for malformed text.
     */
    private fun open(sealed: String): ByteArray? =
        try {
            encryption.decrypt(Base64.getDecoder().decode(sealed))
        } catch (e: IllegalArgumentException) {
            null
        }

    companion object {
        private val PUBKEY = stringPreferencesKey("default_pubkey")
        private val PRIVKEY = stringPreferencesKey("default_privkey")
        private val BUNKER = stringPreferencesKey("default_bunker_uri")
        private val TRANSPORT = stringPreferencesKey("default_transport_key")

        /** Stands in the private key's place when the key storage keeps it. */
        private const val KEPT_IN_STORAGE = "key-storage"
    }
}
