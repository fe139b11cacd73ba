/*
 * Checks that ReissuingBroadcastHandle moves a running broadcast from one speaker to the next
 * without restarting capture or encoding. Fake speakers record each track they open with its start
 * sequence, the frames sent on audio/data and the tracks they close. The microphone is an
 * unbounded channel the test pushes PCM into, and the capture and encoder factories count their
 * calls. The test swaps the active speaker while muted and follows sequence numbers, mute state
 * and cleanup across the swap.
 */
package com.bririria.nestsclient

import com.bririria.nestsclient.audio.AudioCapture
import com.bririria.nestsclient.audio.OpusEncoder
import com.bririria.nestsclient.moq.lite.MoqLiteFrame
import com.bririria.nestsclient.moq.lite.MoqLitePublisherHandle
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ReissuingBroadcastHandleTest {
    /** A speaker whose publishers record the frames they carry and whether they were closed. */
    private class SwappableSpeaker : HotSwappablePublisherSource {
        val frames = CopyOnWriteArrayList<MoqLiteFrame>()
        val opened = CopyOnWriteArrayList<Pair<String, Long>>()
        val closed = CopyOnWriteArrayList<String>()
        val reportedMuted = CopyOnWriteArrayList<Boolean>()

        override suspend fun openPublisherForHotSwap(
            track: String,
            startSequence: Long,
        ): MoqLitePublisherHandle {
            opened += track to startSequence
            // Only audio/data frames are kept, so catalog.json writes do not count as audio.
            return MoqLitePublisherHandle(track, startSequence, { if (track == "audio/data") frames += it }, { closed += track })
        }

        override fun reportBroadcasting(muted: Boolean) {
            reportedMuted += muted
        }

        override fun reportBroadcastTerminalFailure() {}

        /**
         * Throws, so the test fails if the handle starts a fresh broadcast instead of
         * hot-swapping.
         */
        override suspend fun startBroadcasting(onLevel: (Float) -> Unit): BroadcastHandle = error("a hot-swap speaker is not re-issued")
    }

    /**
     * Unlimited, so trySend from the test always succeeds; readFrame gives null once the channel
     * is closed.
     */
    private val microphone = Channel<ShortArray>(Channel.UNLIMITED)
    private var captures = 0
    private var encoders = 0
    private var captureStopped = false

    private fun capture(): AudioCapture {
        captures++
        return object : AudioCapture {
            override fun start() {}

            override suspend fun readFrame(): ShortArray? = microphone.receiveCatching().getOrNull()

            override fun stop() {
                captureStopped = true
            }
        }
    }

    private fun encoder(): OpusEncoder {
        encoders++
        return object : OpusEncoder {
            // The encoded frame is one byte holding the sample count, which is enough to tell
            // frames apart.
            override fun encode(pcm: ShortArray) = byteArrayOf(pcm.size.toByte())

            override fun release() {}
        }
    }

    /**
     * Polls every 10 ms and throws after 10 seconds instead of hanging.
     */
    private fun waitFor(condition: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!condition()) delay(10) } }

    @Test
    fun aSecondSpeakerTakesOverTheRunningBroadcastWithItsSequenceAndMute() {
        val first = SwappableSpeaker()
        val second = SwappableSpeaker()
        val active = MutableStateFlow<NestsSpeaker?>(first)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val handle = ReissuingBroadcastHandle(active, scope, ::capture, ::encoder, AudioBroadcastConfig(channelCount = 1), {}, {})
        try {
            handle.start()
            // Starting opens audio/data and catalog.json on the first speaker.
            waitFor { first.opened.size == 2 }
            microphone.trySend(ShortArray(10))
            microphone.trySend(ShortArray(20))
            waitFor { first.frames.size == 2 }
            // Each captured frame becomes its own group, numbered from 0.
            assertEquals(listOf(0L, 1L), first.frames.map { it.group })

            runBlocking { handle.setMuted(true) }
            active.value = second
            // Setting active.value triggers the swap; the wait covers both new tracks opening and
            // both old ones closing.
            waitFor { second.opened.size == 2 && "audio/data" in first.closed && "catalog.json" in first.closed }
            // The new speaker's audio track continues the numbering, and the one broadcaster carries on.
            assertEquals(listOf("audio/data" to 2L, "catalog.json" to 0L), second.opened.toList())
            // One capture and one encoder across the swap show that the pipeline was kept.
            assertEquals(1 to 1, captures to encoders)
            assertEquals(listOf(true), second.reportedMuted.toList())

            // Still muted on the new speaker: nothing goes out until unmuted.
            microphone.trySend(ShortArray(30))
            // Frame 30 arrives while muted and is dropped, so the unmuted frame 40 still takes
            // group 2.
            runBlocking { delay(200) }
            assertTrue(second.frames.isEmpty())
            runBlocking { handle.setMuted(false) }
            microphone.trySend(ShortArray(40))
            waitFor { second.frames.isNotEmpty() }
            assertEquals(2L, second.frames.single().group)

            runBlocking { handle.close() }
            // Closing the handle closes the current speaker's tracks and stops the capture.
            assertEquals(setOf("audio/data", "catalog.json"), second.closed.toSet())
            assertTrue(captureStopped)
        } finally {
            // Cancelling the scope stops the handle's coroutines even when an assertion failed.
            scope.cancel()
        }
    }
}
