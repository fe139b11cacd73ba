/*
 * Keeps the single logged-in account. Every way of logging in ends in startUI: the saved default,
 * a new key, a pasted key, custom settings and key-storage events. startUI stops the previous
 * account, builds the new one with its signer on the shared client, and publishes it through the
 * state flow. Each account runs in its own child scope, which stopCurrent cancels, so its relay
 * watching and wallet loading end with it. The login paths save settings before startUI, so the
 * next start opens the running account, and logOff clears the saved default last.
 */
package com.bririria.amethyst.commons.account

import com.bririria.amethyst.commons.keystorage.KeyStorageStatus
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AccountSettings
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.isValid
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.amethyst.commons.domain.nip46.RemoteSignerAuthPrompts
import com.bririria.quartz.nip19Bech32.Nip19Parser
import com.bririria.quartz.nip46RemoteSigner.BunkerClientMetadata
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote
import com.bririria.quartz.nip19Bech32.entities.NProfile
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip19Bech32.entities.NSec
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Logs accounts in and out: makes a new key, or takes an nsec (signing) or npub (read-only),
 * builds the [Account] on the shared relay [client] and [cache], and remembers the account for
 * the next start in [localPreferences].
 */
class AccountSessionManager(
    val client: INostrClient,
    val localPreferences: LocalPreferences,
    val scope: CoroutineScope,
    /** The relays a new account uses until it publishes its own relay list. */
    val defaultRelays: Set<NormalizedRelayUrl>,
    val cache: LocalCache = LocalCache,
) {
    /**
     * Starts logged off. Only startUI sets LoggedIn, and only logOff sets it back.
     */
    private val state = MutableStateFlow<AccountState>(AccountState.LoggedOff)

    /** Who is logged in; the app shell shows the login screen or the account's screens from it. */
    val accountContent: StateFlow<AccountState> = state

    /**
     * The scope of the running account's coroutines; null while logged off and replaced on every
     * start.
     */
    private var accountScope: CoroutineScope? = null

    /** Where private keys are kept, if anywhere. */
    val keyStorage = localPreferences.keyStorage

    init {
        // Without key storage none of these hooks exist, and logging in never waits on an unlock.
        keyStorage?.let { storage ->
            storage.currentKeys = { loggedInAccount()?.settings?.keyPair }
            // Keys of the running account only refresh the saved default. Keys of any other
            // account are saved and then logged into, replacing the running one.
            storage.onKeysSaved = { keys ->
                val current = loggedInAccount()?.settings
                if (current != null && current.pubKeyHex == keys.pubKey.toHexKey()) {
                    localPreferences.setDefaultAccount(AccountSettings(keys, defaultRelays))
                } else {
                    startUI(localPreferences.setDefaultAccount(AccountSettings(keys, defaultRelays)))
                }
            }
            // Once the key file is unlocked, the account kept in it is logged into.
            scope.launch {
                storage.status.collect {
                    // Only a logged-off session reacts, so an unlock while an account runs does
                    // not replace it. Each unlocked status that arrives while logged off tries the
                    // saved default again.
                    if (it is KeyStorageStatus.PasswordFile && it.unlocked && state.value == AccountState.LoggedOff) loginWithDefaultAccount()
                }
            }
        }
    }

    fun loggedInAccount(): Account? = (state.value as? AccountState.LoggedIn)?.account

    /** The relay client logins (and NIP-46 signers) talk through. */
    fun clientBuilder(): INostrClient = client

    /** Logs into the account saved by an earlier run, if any; true if one was. */
    suspend fun loginWithDefaultAccount(): Boolean {
        // With nothing saved the result is false, and the state stays as it is.
        val saved = localPreferences.loadDefaultAccount() ?: return false
        // Rebuilt with the current default relays and transientAccount false, keeping the saved
        // keys, signer address and transport key. It is not written back to preferences.
        startUI(AccountSettings(saved.keyPair, defaultRelays, false, saved.bunkerUri, saved.transportKey))
        return true
    }

    /** Makes a new key and logs into it; a non-blank [name] is published as the new profile's name. */
    suspend fun newKey(
        name: String,
        transientAccount: Boolean = false,
    ): Account {
        // Saved before the account starts; a transient account clears the saved default instead of
        // being saved.
        val account = startUI(localPreferences.setDefaultAccount(AccountSettings(KeyPair(), defaultRelays, transientAccount)))
        // The name is trimmed before it is published.
        if (name.isNotBlank()) account.sendUserMetadata(UserMetadata(name = name.trim()))
        return account
    }

    /**
     * Logs in with [key]: an nsec (or a private key in hex) signs, an npub or nprofile is read-only.
     * Throws [IllegalArgumentException] for anything else.
     */
    suspend fun login(
        key: String,
        transientAccount: Boolean = false,
    ): Account = addAccount { AccountSettings(parseKey(key), defaultRelays, transientAccount) }

    /** Logs into the account whose settings [block] works out, saving it as the default. */
    suspend fun addAccount(block: suspend () -> AccountSettings): Account = startUI(localPreferences.setDefaultAccount(block()))

    /** Starts [settings]' account in place of the one logged in. */
    fun startUI(settings: AccountSettings): Account {
        stopCurrent()
        // A child scope under a SupervisorJob parented to the manager scope's job. Cancelling it
        // stops only this account's work, a failing child does not cancel its siblings, and
        // cancelling the manager scope still ends it.
        val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job]))
        accountScope = scope
        val account = Account(settings, signerFor(settings), client, scope, cache)
        // Relays that ask for NIP-42 authentication get it from the logged-in account.
        (client as? NostrClient)?.authSigner = account.signer
        account.start()
        // collectLatest drops an unfinished connect when the relay set changes, so the client
        // follows the newest set.
        scope.launch { account.homeRelays.flow.collectLatest { client.connect(it) } }
        // Published after start, so observers only ever see an account that has already started.
        state.value = AccountState.LoggedIn(account)
        // Loaded after the account is published, on the account scope. An address that fails to
        // parse leaves no wallet, and logging out before it loads cancels the load.
        scope.launch { account.nwcConnection.value = localPreferences.loadNwcConnection(AccountState.LoggedIn(account).npub)?.let { runCatching { Nip47WalletConnect.parse(it) }.getOrNull() } }
        return account
    }

    /**
     * Connects the wallet at [uri] (a `nostr+walletconnect://` address) to the account [npub] and
     * keeps it; fails, keeping nothing, when [uri] is not a whole address.
     */
    suspend fun setNwcConnection(
        npub: String,
        uri: String,
    ): Result<Nip47WalletConnect.Nip47URINorm> =
        runCatching { Nip47WalletConnect.parse(uri) }.onSuccess {
            // Saved only when the parse succeeds. The live account is updated only when it is the
            // one [npub] names.
            localPreferences.setNwcConnection(npub, it.toUri())
            (state.value as? AccountState.LoggedIn)?.takeIf { logged -> logged.npub == npub }?.account?.nwcConnection?.value = it
        }

    /** Disconnects the account [npub]'s wallet. */
    suspend fun clearNwcConnection(npub: String) {
        // Removed from storage even when [npub] is not the logged-in account.
        localPreferences.clearNwcConnection(npub)
        (state.value as? AccountState.LoggedIn)?.takeIf { it.npub == npub }?.account?.nwcConnection?.value = null
    }

    /** Logs out: the account stops and is no longer logged into at start. */
    suspend fun logOff() {
        // Stops first, then drops the auth signer and publishes LoggedOff. The saved default is
        // cleared last, which also makes key storage forget a key it held.
        stopCurrent()
        (client as? NostrClient)?.authSigner = null
        state.value = AccountState.LoggedOff
        localPreferences.clearDefaultAccount()
    }

    private fun stopCurrent() {
        (loggedInAccount()?.signer as? NostrSignerRemote)?.closeSubscription()
        loggedInAccount()?.stop()
        accountScope?.cancel()
        accountScope = null
    }

    /** Runs [block] with the relays of a NIP-46 signer connected. */
    suspend fun <T> withSignerRelays(
        relays: List<NormalizedRelayUrl>,
        block: suspend () -> T,
    ): T {
        // The relays are added before [block] runs, so a signer exchange inside it can reach them.
        // Nothing here disconnects them afterwards.
        client.connect(relays.toSet())
        return block()
    }

    /** How this app names itself to NIP-46 remote signers. */
    val remoteSignerMetadata = BunkerClientMetadata(name = "Amethyst")

    /** Approval pages remote signers ask the user to open; the app shell shows them. */
    val remoteSignerAuthPrompts = RemoteSignerAuthPrompts()

    /** The settings of a NIP-46 login: the user's key [pubKeyHex], signed for at [bunkerUri] through [transport]. */
    fun remoteSignerSettings(
        pubKeyHex: HexKey,
        bunkerUri: String,
        transport: KeyPair,
        transientAccount: Boolean,
    ): AccountSettings = AccountSettings(KeyPair(pubKey = pubKeyHex.hexToByteArray()), defaultRelays, transientAccount, bunkerUri, transport)

    /**
     * The signer of [settings]: the NIP-46 remote signer when it names one, else the local key
     * (read-only without a private key).
     */
    fun signerFor(settings: AccountSettings): NostrSigner {
        val bunkerUri = settings.bunkerUri
        val transport = settings.transportKey
        // A remote signer needs both the address and the transport key. With either one missing,
        // the local key pair signs, or cannot sign if it has no private key.
        if (bunkerUri == null || transport == null) return NostrSignerInternal(settings.keyPair)
        val account = settings.pubKeyHex
        // The transport key pair is the ephemeral signer. The account's public key is passed as
        // userPubKey, and approval prompts are reported and settled under it.
        return NostrSignerRemote.fromBunkerUri(
            bunkerUri = bunkerUri,
            ephemeralSigner = NostrSignerInternal(transport),
            client = client,
            clientMetadata = remoteSignerMetadata,
            onAuth = { remoteSignerAuthPrompts.report(it, account) },
            onAuthSettled = { remoteSignerAuthPrompts.settled(it, account) },
            userPubKey = account,
        ).also { signer ->
            client.connect(signer.relays.toSet())
            // The relays are connected and the subscription opened before the signer is returned,
            // so it is already listening when the account first asks it to sign.
            signer.openSubscription()
        }
    }

    companion object {
        /** The key pair [key] names: nsec or hex private key (signing), npub or nprofile (read-only). */
        fun parseKey(key: String): KeyPair {
            val text = key.trim()
            // Hex is tried before NIP-19: the trimmed text, lowercased, is taken as a private key
            // when isValid accepts it.
            if (isValid(text.lowercase())) return KeyPair(privKey = text.lowercase().hexToByteArray())
            // Otherwise the text is parsed as a NIP-19 entity. An nprofile yields only its public
            // key, and anything else, including text that does not parse, throws.
            return when (val entity = Nip19Parser.uriToRoute(text)?.entity) {
                is NSec -> KeyPair(privKey = entity.hex.hexToByteArray())
                is NPub -> KeyPair(pubKey = entity.hex.hexToByteArray())
                is NProfile -> KeyPair(pubKey = entity.hex.hexToByteArray())
                else -> throw IllegalArgumentException("Not a key: paste an nsec, an npub or a hex private key")
            }
        }
    }
}
