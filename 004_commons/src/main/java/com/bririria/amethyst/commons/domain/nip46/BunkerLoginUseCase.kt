package com.bririria.amethyst.commons.domain.nip46

import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip46RemoteSigner.BunkerClientMetadata
import com.bririria.quartz.nip46RemoteSigner.signer.NostrSignerRemote
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Connects to the signer named by a `bunker://` URI and reads its public key, returning
 * the open [NostrSignerRemote] on success or cleaning up its relay subscription and
 * rethrowing on failure.
 */
object BunkerLoginUseCase {
    const val RELAY_CONNECT_TIMEOUT_MS = 15_000L

    /**
     * With no [answerTimeoutMs] the relays get [RELAY_CONNECT_TIMEOUT_MS] to connect and the
     * signer's answer is awaited without limit; with one, the whole attempt shares that budget
     * and a step that runs out ends it with an [Exception] naming what timed out.
     */
    suspend fun execute(
        bunkerUri: String,
        ephemeralSigner: NostrSignerInternal,
        client: INostrClient,
        clientMetadata: BunkerClientMetadata? = null,
        authPrompts: RemoteSignerAuthPrompts? = null,
        onAuthUrl: ((String) -> Unit)? = null,
        answerTimeoutMs: Long? = null,
    ): BunkerLoginResult {
        // With prompts, each auth URL is reported to them first and then passed to onAuthUrl.
        // Without prompts, onAuthUrl is used as is.
        val onAuth = authPrompts?.let { prompts ->
            { url: String ->
                prompts.report(url)
                onAuthUrl?.invoke(url)
            }
        } ?: onAuthUrl
        val onAuthSettled = authPrompts?.let { prompts -> { url: String -> prompts.settled(url) } }

        val signer = NostrSignerRemote.fromBunkerUri(
            bunkerUri = bunkerUri,
            ephemeralSigner = ephemeralSigner,
            client = client,
            clientMetadata = clientMetadata,
            onAuth = onAuth,
            onAuthSettled = onAuthSettled,
        )
        // This is checked before the subscription opens, so this failure leaves nothing to close.
        if (signer.relays.isEmpty()) {
            throw Exception("The bunker address names no relay")
        }

        signer.openSubscription()
        // The shared budget counts from here, after the subscription is open.
        val started = TimeSource.Monotonic.markNow()
        // With a budget, the relay wait gets the smaller of 15_000 ms and what remains. A 10_000
        // ms budget allows at most 10_000 ms here, and a 30_000 ms one still stops at 15_000 ms.
        try {
            // Waits until one of the signer's relays is connected.
            val relaysReady =
                withTimeoutOrNull(
                    answerTimeoutMs?.let { minOf(RELAY_CONNECT_TIMEOUT_MS, it - started.elapsedNow().inWholeMilliseconds) }
                        ?: RELAY_CONNECT_TIMEOUT_MS,
                ) {
                    client.connectedRelaysFlow().first { connected -> signer.relays.any { it in connected } }
                }
            if (relaysReady == null) {
                val names = signer.relays.joinToString { it.url }
                throw Exception("Could not reach the signer's relays: $names")
            }
            // The answer gets whatever the relay wait left, so a 20_000 ms budget with 4_000 ms
            // spent leaves 16_000 ms.
            val pubKey =
                withTimeoutOrNull(
                    answerTimeoutMs?.let { it - started.elapsedNow().inWholeMilliseconds }
                        ?: Long.MAX_VALUE,
                ) {
                    signer.connect()
                    signer.getPublicKey()
                }
            if (pubKey == null) {
                throw Exception("Timed out after ${answerTimeoutMs?.toDuration(DurationUnit.MILLISECONDS)}")
            }
            return BunkerLoginResult(signer, pubKey)
        } catch (t: Throwable) {
            // Catches Throwable so that cancellation and timeouts also close the subscription
            // opened above. Rethrowing keeps the original failure or cancellation intact for the
            // caller.
            signer.closeSubscription()
            throw t
        }
    }
}
