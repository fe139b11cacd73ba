package com.bririria.amethyst.commons.domain.nip46

import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends a NIP-46 `logout` to a remote signer, reached through the saved bunker
 * URI and the given transport key over [client].
 *
 * Best-effort: [execute] returns `true` only when the logout call completed,
 * and `false` when the address could not be read, the call failed, or it did
 * not finish within [LOGOUT_TIMEOUT_MS].
 */
object RemoteSignerLogoutUseCase {
    private const val TAG = "RemoteSignerLogout"

    /** Upper bound on a logout call. */
    const val LOGOUT_TIMEOUT_MS = 15_000L

    /**
     * Sends `logout` to the remote signer reachable at [bunkerUri], using a
     * local signer built from the private key [transportKeyHex].
     *
     * Returns `true` only when the logout call completed. A malformed URI, an
     * error, or a request that does not finish within [LOGOUT_TIMEOUT_MS] all
     * yield `false`. The remote signer's subscription is closed in every case.
     */
    suspend fun execute(
        bunkerUri: String,
        transportKeyHex: String,
        client: INostrClient,
    ): Boolean {
        val signer =
            try {
                // The hex key is decoded inside the try, so a bad key also ends in false rather
                // than an exception.
                NostrSignerRemote.fromBunkerUri(bunkerUri, NostrSignerInternal(KeyPair(privKey = transportKeyHex.hexToByteArray())), client)
            } catch (e: CancellationException) {
                // Rethrown so the caller's cancellation is not reported as a failed logout.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Saved remote signer address could not be read; skipping logout", e)
                // Returns before the try below, so there is no subscription to close on this path.
                return false
            }

        return try {
            // On timeout withTimeoutOrNull yields null instead of throwing, and the elvis turns
            // that into false.
            withTimeoutOrNull(LOGOUT_TIMEOUT_MS) {
                signer.logout()
                true
            } ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort: a failed logout is only logged at debug level.
            Log.d(TAG, "Remote signer did not take the logout", e)
            false
        } finally {
            // Runs on success, error, timeout and cancellation alike.
            signer.closeSubscription()
        }
    }
}
