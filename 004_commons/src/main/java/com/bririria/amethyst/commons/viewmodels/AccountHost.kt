/*
 * Gathers the services and relay status that a logged-in account's screens read, plus a queue of
 * short user messages. AccountHost reads the relay auth state and ping stats straight from the
 * client when it is a NostrClient. For any other client, or none, it exposes an empty-map flow and
 * a fresh RelayStats that nothing here fills. ToastManager puts messages on a shared flow that the
 * shell collects, and toast never blocks the caller.
 */
package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.service.uploads.MediaUploader
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.auth.RelayAuthSnapshot
import com.bririria.quartz.nip01Core.relay.client.stats.RelayStats
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** The platform services a logged-in account's screens use: the [mediaUploader]. */
class AccountHost(
    val mediaUploader: MediaUploader = MediaUploader(),
    client: INostrClient? = null,
) {
    /** The NIP-42 state of each relay the account's client dialed. */
    val relayAuthState: StateFlow<Map<NormalizedRelayUrl, RelayAuthSnapshot>> = (client as? NostrClient)?.relayAuthState ?: MutableStateFlow(emptyMap())

    /** The connection stats (ping) of each relay the account's client dialed. */
    val relayStats: RelayStats = (client as? NostrClient)?.relayStats ?: RelayStats()
}

/** Short messages for the user (an upload failed, ...), which the shell shows as they come. */
class ToastManager {
    class Toast(
        val title: String,
        val message: String,
    )

    /**
     * Holds up to 16 toasts for slow collectors and drops the oldest past that, so tryEmit in
     * toast always succeeds without suspending. With replay 0 and no collector, a toast is simply
     * lost.
     */
    private val flow = MutableSharedFlow<Toast>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val toasts: SharedFlow<Toast> = flow

    fun toast(
        title: String,
        message: String,
    ) {
        flow.tryEmit(Toast(title, message))
    }
}
