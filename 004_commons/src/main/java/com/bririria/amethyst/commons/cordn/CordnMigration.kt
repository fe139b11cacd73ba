/*
 * Hands an account's Cordn state from one device to another through file servers. The sending
 * device calls send, shows the returned code and may then call awaitTaken. The receiving device
 * calls fetch with that code. send and fetch share one blob layout: a 12-byte nonce followed by
 * the GCM ciphertext with its 16-byte tag. Both refuse a snapshot whose account is not the
 * signer's.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.cordn.appMultiDevice.CordnMigrationSnapshot
import com.bririria.cordn.client.CordnBlobStore
import com.bririria.cordn.client.CordnGroupException
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.cordn.appMultiDevice.CordnHandoffCode
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CompletableDeferred
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSigner
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Moves an account's Cordn state to another device: the snapshot is sealed with a fresh key
 * (AES-256-GCM), put on file servers through [blobs], and the [CordnHandoffCode] (blob hash,
 * servers, key, relays) is what the other device types or scans. The receiving device says it
 * took the state with a [TAKEN_KIND] event of the account (`x` = the blob's hash) on those relays.
 */
class CordnMigration(
    val client: INostrClient,
    val signer: NostrSigner,
    private val blobs: CordnBlobStore,
) {
    /**
     * Seals the encoded snapshot, uploads it and returns everything the other device needs to
     * find, check and open it.
     */
    suspend fun send(
        snapshot: CordnMigrationSnapshot,
        relays: Set<NormalizedRelayUrl>,
    ): CordnHandoffCode {
        // Checked before anything is sealed or uploaded, so a snapshot of another account never
        // leaves the device.
        if (snapshot.accountPubKey != signer.pubKey) throw CordnGroupException("this migration belongs to a different account")
        // The key is new for each send and seals only this one blob; it travels only inside the
        // returned code.
        val key = ByteArray(32).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // The nonce goes in front so fetch can read it back from the first 12 bytes; doFinal
        // appends the 128-bit tag to the ciphertext.
        val blob = nonce + cipher.doFinal(snapshot.encode())
        // put returns the servers that accepted the blob; the code carries them so fetch knows
        // where to ask.
        val servers = blobs.put(blob)
        if (servers.isEmpty()) throw CordnGroupException("no file server took the migration")
        // The hash covers the whole sealed blob, nonce included. It is the name fetch asks the
        // servers for and the x value of the taken event. Relay URLs are stored as strings and
        // normalized again by whoever reads the code.
        return CordnHandoffCode(sha256(blob).toHexKey(), key.toHexKey(), servers, relays.map { it.url })
    }

    /** Suspends until the other device says it took [code]'s state. */
    suspend fun awaitTaken(code: CordnHandoffCode) {
        // Relays in the code that no longer normalize are dropped. There is no timeout here: the
        // caller bounds the wait by cancelling, and the finally below still closes the
        // subscription.
        val relays = code.relays.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }.toSet()
        val taken = CompletableDeferred<Unit>()
        val subId = client.newSubId()
        // Only events by this account whose x tag equals this blob's hash match, so a taken event
        // from an earlier hand-off does not end this wait.
        val filter = Filter(kinds = listOf(TAKEN_KIND), authors = listOf(signer.pubKey), tags = mapOf("x" to listOf(code.sha256)))
        client.openReqSubscription(
            subId,
            relays.associateWith { listOf(filter) },
            object : IRequestListener {
                override fun onEvent(
                    relay: NormalizedRelayUrl,
                    event: Event,
                    isLive: Boolean,
                ) {
                    // Any matching event counts, whether stored or live; later ones find the
                    // deferred already completed and change nothing.
                    taken.complete(Unit)
                }
            },
        )
        // The finally closes the subscription both when the event arrives and when the waiting
        // coroutine is cancelled.
        try {
            taken.await()
        } finally {
            client.close(subId)
        }
    }

    /**
     * Downloads the blob and checks its hash against the code. It then opens the blob with the
     * code's key and checks the account. Only after that does it announce the take and return the
     * snapshot.
     */
    suspend fun fetch(code: CordnHandoffCode): CordnMigrationSnapshot {
        val blob = blobs.get(code.sha256, code.servers) ?: throw CordnGroupException("the migration is not on its file servers")
        // A server that answers with other bytes fails here, before any decryption is tried.
        if (sha256(blob).toHexKey() != code.sha256) throw CordnGroupException("the file server answered another file")
        val plain =
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The key is hex in the code and is turned back into bytes two digits at a time.
                // The GCM spec takes the nonce from the blob's first 12 bytes with a 128-bit tag,
                // as send wrote it.
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(code.key.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "AES"), GCMParameterSpec(128, blob, 0, 12))
                // Decrypts everything after the nonce; a wrong key or altered bytes fail the tag
                // check.
                cipher.doFinal(blob, 12, blob.size - 12)
            } catch (e: GeneralSecurityException) {
                // Every GCM failure, a wrong key among them, becomes one message saying the code
                // does not open the migration.
                throw CordnGroupException("this code does not open the migration")
            }
        val snapshot = CordnMigrationSnapshot.decode(plain)
        // The account can only be checked after decryption, because it is inside the sealed
        // snapshot; a mismatch throws before the taken event is published.
        if (snapshot.accountPubKey != signer.pubKey) throw CordnGroupException("this migration belongs to a different account")
        val relays = code.relays.mapNotNull { RelayUrlNormalizer.normalizeOrNull(it) }.toSet()
        // The taken event is signed by this account with empty content and x set to the blob hash,
        // which is exactly what awaitTaken filters for. If the code names no usable relay, nothing
        // is published.
        if (relays.isNotEmpty()) client.publish(signer.sign<Event>(TimeUtils.now(), TAKEN_KIND, arrayOf(arrayOf("x", code.sha256)), ""), relays)
        return snapshot
    }

    companion object {
        /** "This device took the hand-off" (kind chosen here; regular, so a late sender still sees it). */
        const val TAKEN_KIND = 1452

        /**
         * One SecureRandom serves every key and nonce that send makes.
         */
        private val random = SecureRandom()
    }
}
