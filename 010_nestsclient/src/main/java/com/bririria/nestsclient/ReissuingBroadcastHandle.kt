/*
 * Keeps one public broadcast handle alive while the active speaker changes, by re-running a
 * broadcast step for each non-null speaker value. `start` launches a collector on `activeSpeaker`,
 * and `collectLatest` cancels the running step whenever a new value arrives. Hot-swap speakers
 * share one long-lived `NestMoqLiteBroadcaster` whose publisher is replaced, while other speakers
 * get a fresh `startBroadcasting` handle that is held until cancellation. `desiredMuted` and
 * `closed` are written by `setMuted` and `close` and read by every step, so late-opened resources
 * honour them.
 */
package com.bririria.nestsclient

import com.bririria.nestsclient.audio.AudioCapture
import com.bririria.nestsclient.audio.NestMoqLiteBroadcaster
import com.bririria.nestsclient.audio.OpusEncoder
import com.bririria.nestsclient.moq.lite.MoqLiteHangCatalog
import com.bririria.nestsclient.moq.lite.MoqLitePublisherHandle

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Stable broadcast handle. Internally re-issues the underlying `startBroadcasting` call
 * across [activeSpeaker] values so a `null` active speaker doesn't permanently tear down
 * the public handle.
 *
 * The hot-swap fast-path engages only for speakers that are a [HotSwappablePublisherSource].
 * Every other speaker takes the legacy re-issue path.
 */
internal class ReissuingBroadcastHandle(
    private val activeSpeaker: StateFlow<NestsSpeaker?>,
    private val scope: CoroutineScope,
    private val captureFactory: () -> AudioCapture,
    private val encoderFactory: () -> OpusEncoder,
    private val broadcastConfig: AudioBroadcastConfig,
    private val onLevel: (Float) -> Unit,
    private val onClose: (ReissuingBroadcastHandle) -> Unit,
) : BroadcastHandle {
    /**
     * Last mute state requested by the caller, re-applied to every new underlying broadcast.
     */
    @Volatile private var desiredMuted: Boolean = false

    /**
     * Once true, a step that finishes opening a publisher or handle closes it at once, and
     * `setMuted` and `close` return early.
     */
    @Volatile private var closed: Boolean = false

    /** Non-null when the active speaker is hot-swap-eligible and `openPublisherForHotSwap` succeeded. */
    @Volatile private var hotSwapBroadcaster: NestMoqLiteBroadcaster? = null

    /**
     * Catalog publisher of the current hot-swap step; each successful step replaces it, and
     * `close` closes it.
     */
    @Volatile private var hotSwapCatalogPublisher: MoqLitePublisherHandle? = null

    /**
     * Set only by the legacy path, and cleared by the step that set it or by `close`.
     */
    private val liveHandle = AtomicReference<BroadcastHandle?>(null)
    private var pumpJob: Job? = null

    /**
     * No broadcast starts until this runs, and until then `close` has no pump job to cancel.
     */
    fun start() {
        pumpJob =
            scope.launch {
                // Every step ends in `awaitCancellation`, so a step stops only when a newer
                // speaker value arrives, on failure, or on close. A null value cancels the old
                // step and starts nothing.
                activeSpeaker.collectLatest { speaker ->
                    if (speaker == null) return@collectLatest
                    // Hot-swap capable speakers keep the running broadcaster; others re-issue startBroadcasting.
                    val hotSwap = speaker as? HotSwappablePublisherSource
                    if (hotSwap != null) {
                        runHotSwapIteration(hotSwap)
                    } else {
                        runLegacyIteration(speaker)
                    }
                }
            }
    }

    private suspend fun runHotSwapIteration(hotSwap: HotSwappablePublisherSource) {
        // The new track continues numbering from the old one. If the old publisher's
        // `nextSequence` is 120, the new one starts at 120; with no broadcaster yet it starts at
        // 0.
        val nextStart = hotSwapBroadcaster?.currentPublisher?.nextSequence ?: 0L
        val newPublisher =
            try {
                hotSwap.openPublisherForHotSwap("audio/data", nextStart)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failed open ends this step quietly, and the pump waits for the next speaker
                // value.
                return
            }
        // `close` may have run while the open call was suspended.
        if (closed) {
            runCatching { newPublisher.close() }
            return
        }
        val existing = hotSwapBroadcaster
        if (existing == null) {
            val b =
                NestMoqLiteBroadcaster(
                    capture = captureFactory(),
                    encoder = encoderFactory(),
                    publisher = newPublisher,
                    scope = scope,
                    channelCapacity = 50,
                )
            try {
                // If start throws, the new publisher is closed and the error escapes the
                // collector, ending the pump job.
                b.start(
                    onTerminal = { runCatching { hotSwap.reportBroadcastTerminalFailure() } },
                    onLevel = onLevel,
                )
            } catch (t: Throwable) {
                runCatching { newPublisher.close() }
                throw t
            }
            // Applies a mute that was requested before any broadcaster existed.
            if (desiredMuted) b.setMuted(true)
            hotSwapBroadcaster = b
        } else {
            // The previous publisher is closed only after the new one is installed in the running
            // broadcaster.
            val old = existing.swapPublisher(newPublisher)
            existing.setMuted(desiredMuted)
            old?.let { runCatching { it.close() } }
        }
        // Re-open the catalog publisher so new subscribers learn the audio track exists.
        // The prior catalog publisher is closed only after the new one is in place.
        hotSwap.reportBroadcasting(desiredMuted)
        val catalogBytes = MoqLiteHangCatalog.opus48kJsonBytes("audio/data", broadcastConfig.channelCount)
        val priorCatalog = hotSwapCatalogPublisher
        val newCatalog =
            try {
                hotSwap.openPublisherForHotSwap("catalog.json")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A catalog failure is not fatal: audio keeps flowing and any prior catalog
                // publisher stays open.
                null
            }
        if (newCatalog != null) {
            // Each new subscriber receives the whole catalog as one group: the bytes, then the
            // group end.
            newCatalog.setOnNewSubscriber {
                runCatchingCancellable {
                    newCatalog.send(catalogBytes)
                    newCatalog.endGroup()
                }
            }
            hotSwapCatalogPublisher = newCatalog
            if (priorCatalog != null) {
                runCatching { priorCatalog.close() }
            }
        }
        awaitCancellation()
    }

    private suspend fun runLegacyIteration(sp: NestsSpeaker) {
        val handle =
            try {
                sp.startBroadcasting(onLevel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            } ?: return
        if (closed) {
            runCatching { handle.close() }
            return
        }

        // `awaitCancellation` always throws, so `cause` is always set. The handle is released on
        // every exit, and the cancellation or error is rethrown.
        val cause =
            try {
                if (desiredMuted) runCatchingCancellable { handle.setMuted(true) }
                liveHandle.set(handle)
                awaitCancellation()
            } catch (e: Throwable) {
                e
            }
        // The identity check keeps this step from clearing a handle it did not install.
        if (liveHandle.get() === handle) liveHandle.set(null)
        runCatching { handle.close() }
        throw cause
    }

    /**
     * The state is stored even when nothing is live, so the next broadcast picks it up.
     */
    override suspend fun setMuted(muted: Boolean) {
        if (closed) return
        desiredMuted = muted
        hotSwapBroadcaster?.setMuted(muted)
        liveHandle.get()?.let { runCatchingCancellable { it.setMuted(muted) } }
    }

    /**
     * `closed` is set before the cancel so that a step still opening resources closes them instead
     * of keeping them.
     */
    override suspend fun close() {
        if (closed) return
        closed = true
        pumpJob?.cancel()
        hotSwapCatalogPublisher?.let { runCatching { it.close() } }
        hotSwapCatalogPublisher = null
        hotSwapBroadcaster?.let { runCatching { it.stop() } }
        hotSwapBroadcaster = null
        liveHandle.getAndSet(null)?.let { runCatching { it.close() } }
        onClose.invoke(this)
    }
}
