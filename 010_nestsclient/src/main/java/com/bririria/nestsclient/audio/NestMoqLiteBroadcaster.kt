/*
 * Two coroutines share a bounded channel. A reader on the IO dispatcher pulls frames from capture
 * and reports levels, and a sender encodes each frame and publishes it. A lock pairs each frame
 * with the end of its group and serialises publisher swaps against that pair. stop cancels both
 * coroutines, waits for them, then releases the encoder and closes whichever publisher is current.
 */
package com.bririria.nestsclient.audio

import com.bririria.nestsclient.moq.lite.MoqLitePublisherHandle
import com.bririria.nestsclient.runCatchingCancellable
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The speaking pump: reads PCM frames from [capture], encodes each with [encoder] and publishes it
 * as a group of its own on [currentPublisher]. Up to [channelCapacity] frames wait between capture
 * and publishing; when publishing falls behind, the oldest are dropped. While muted, frames are read
 * and dropped and the level reads 0. [swapPublisher] moves the pump to another publisher between
 * two frames, without stopping capture or encoder.
 */
class NestMoqLiteBroadcaster(
    private val capture: AudioCapture,
    private val encoder: OpusEncoder,
    publisher: MoqLitePublisherHandle,
    private val scope: CoroutineScope,
    private val channelCapacity: Int,
) {
    private val publishLock = Mutex()

    @Volatile var currentPublisher: MoqLitePublisherHandle = publisher
        private set

    @Volatile private var muted = false

    private var jobs: List<Job> = emptyList()

    /** Starts capturing; [onTerminal] runs once if capture, encoding or publishing fails. */
    fun start(
        onTerminal: () -> Unit,
        onLevel: (Float) -> Unit,
    ) {
        capture.start()
        // DROP_OLDEST keeps send from ever suspending. With a capacity of 3, a fourth waiting
        // frame pushes out the oldest, so capture never waits on publishing.
        val frames = Channel<ShortArray>(channelCapacity, BufferOverflow.DROP_OLDEST)
        val reader =
            scope.launch(Dispatchers.IO) {
                val failure =
                    runCatchingCancellable {
                        while (true) {
                            // A null frame ends the loop normally. The channel then closes without
                            // a cause, and the sender finishes without reporting a failure.
                            val pcm = capture.readFrame() ?: break
                            onLevel(if (muted) 0f else level(pcm))
                            if (!muted) frames.send(pcm)
                        }
                    }.exceptionOrNull()
                // A capture failure becomes the channel's close cause, which the sender's loop
                // rethrows, so it reaches onTerminal. Cancellation is rethrown and never gets
                // here.
                frames.close(failure)
            }
        val sender =
            scope.launch {
                val failed =
                    runCatchingCancellable {
                        for (pcm in frames) {
                            val packet = encoder.encode(pcm)
                            // send and endGroup run under one lock, so a swap can never come
                            // between a frame and the end of its group.
                            publishLock.withLock {
                                currentPublisher.send(packet)
                                currentPublisher.endGroup()
                            }
                        }
                    }.isFailure
                // Cancellation from stop is rethrown by runCatchingCancellable, so only real
                // failures call onTerminal.
                if (failed) onTerminal()
            }
        jobs = listOf(reader, sender)
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    /** Publishes the next frames on [publisher]; returns the one used until now, for the caller to close. */
    suspend fun swapPublisher(publisher: MoqLitePublisherHandle): MoqLitePublisherHandle =
        publishLock.withLock {
            val old = currentPublisher
            currentPublisher = publisher
            old
        }

    /** Stops capture and encoder and closes the current publisher. */
    suspend fun stop() {
        jobs.forEach { it.cancel() }
        capture.stop()
        // Joining before release ensures no encode call runs on a released encoder.
        jobs.forEach { it.join() }
        encoder.release()
        currentPublisher.close()
    }

    /** The root mean square of [pcm], 0 (silence) to 1 (full scale). */
    private fun level(pcm: ShortArray): Float {
        if (pcm.isEmpty()) return 0f
        // Squares are summed as doubles. If every sample is 16384, the result is
        // sqrt(16384²)/32767 ≈ 0.5. If every sample is -32768, the result is slightly above 1 and
        // is capped.
        val sum = pcm.fold(0.0) { acc, s -> acc + s.toDouble() * s }
        return (sqrt(sum / pcm.size) / Short.MAX_VALUE).toFloat().coerceAtMost(1f)
    }
}
