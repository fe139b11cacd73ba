/*
 * Numbers a track's frames by group and by position in the group, then hands each frame to the
 * delivery function; the caller decides where groups end. Sending after close fails, and close
 * runs the close action only the first time.
 */
package com.bririria.nestsclient.moq.lite

/**
 * The publishing side of one [track] of a broadcast. Frames [send] goes into the open group; [endGroup]
 * ends it, and the next frame opens group [nextSequence]. [deliver] hands each frame to the session
 * that carries it to the track's subscribers, [closeAction] ends the track there.
 */
class MoqLitePublisherHandle(
    val track: String,
    startSequence: UInt62 = 0L,
    private val deliver: suspend (MoqLiteFrame) -> Unit,
    private val closeAction: () -> Unit = {},
) {
    init {
        require(startSequence >= 0L) { "startSequence must be non-negative: $startSequence" }
    }

    /** The sequence number of the group the next frame goes into. */
    @Volatile var nextSequence: UInt62 = startSequence
        private set

    private var frameIndex = 0L

    @Volatile private var closed = false

    @Volatile private var onNewSubscriber: (suspend () -> Unit)? = null

    /** What the session runs for each new subscriber of this track (e.g. send it the catalog). */
    fun setOnNewSubscriber(action: suspend () -> Unit) {
        onNewSubscriber = action
    }

    suspend fun send(payload: ByteArray) {
        check(!closed) { "moq-lite track $track is closed" }
        // With startSequence 5, two sends give group 5 at indices 0 and 1. endGroup then moves to
        // group 6 at index 0.
        deliver(MoqLiteFrame(nextSequence, frameIndex++, payload))
    }

    fun endGroup() {
        nextSequence++
        frameIndex = 0
    }

    /** Ends the track; later calls do nothing. */
    fun close() {
        if (closed) return
        closed = true
        closeAction()
    }
}
