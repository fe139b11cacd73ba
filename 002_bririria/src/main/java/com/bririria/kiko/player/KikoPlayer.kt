package com.bririria.kiko.player

import com.bririria.kiko.cart.CartLoader
import com.bririria.kiko.cart.P8scii
import com.bririria.kiko.runtime.ConsoleHost
import com.bririria.kiko.runtime.FantasyConsole
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Runs a cart on its own thread. */
public class KikoPlayer(
    private val source: suspend () -> ByteArray?,
    saves: KikoSaveStore?,
    private val host: KikoPlayerHost,
    private val openAudio: (sampleRate: Int) -> KikoAudioSink?,
    /** Runs the game instead of its own thread when set. */
    private val gameDispatcher: CoroutineDispatcher?,
    /** Runs the hang watchdog. */
    private val watchdogDispatcher: CoroutineDispatcher,
    private val timeSource: TimeSource.WithComparableMarks,
    private val saveBuffer: SaveBuffer,
) : AutoCloseable {
    public constructor(
        source: suspend () -> ByteArray?,
        saves: KikoSaveStore? = null,
        host: KikoPlayerHost = object : KikoPlayerHost {},
        openAudio: (sampleRate: Int) -> KikoAudioSink? = { null },
    ) : this(source, saves, host, openAudio, null, Dispatchers.Default, TimeSource.Monotonic, SaveBuffer(saves))

    public sealed interface Status {
        public data object Loading : Status

        public data class Failed(val reason: Reason) : Status

        public data object Playing : Status

        public data class Stopped(val error: String?) : Status
    }

    public enum class Reason { NO_CART, NOT_A_CART }

    private val _status = MutableStateFlow<Status>(Status.Loading)
    public val status: StateFlow<Status> = _status.asStateFlow()

    private val _frameNumber = MutableStateFlow(0L)
    public val frameNumber: StateFlow<Long> = _frameNumber.asStateFlow()

    /**
     * A SupervisorJob keeps a failing input task from cancelling the game loop and watchdog.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * The thread is only created when no gameDispatcher was given.
     */
    private val gameThread: Lazy<GameThread> = lazy { newGameThread() }
    private val dispatcher get() = gameDispatcher ?: gameThread.value.dispatcher

    /** The running console, or null before loading and after the game ends. */
    @Volatile
    internal var console: FantasyConsole? = null
        private set

    private var loop: Job? = null

    /** Gives up on a single frame after this long. */
    internal var maxFrame: Duration = 10.seconds

    @Volatile private var closed = false
    @Volatile private var stepStarted: ComparableTimeMark? = null

    @Volatile private var hung = false
    /**
     * With no step in progress the mark is null and nothing counts as stuck.
     */
    private fun isStuck(after: Duration) = (stepStarted?.elapsedNow() ?: Duration.ZERO) > after

    /** Queues [body] on the game thread if a console is loaded. */
    private fun onGameThread(body: (FantasyConsole) -> Unit) {
        val game = console ?: return
        if (closed) return
        // Checked again because close() may run between queuing and running.
        scope.launch(dispatcher) { if (!closed) body(game) }
    }

    /** Aborts a game that is stuck in a frame. */
    private fun stopHungGame() {
        // Set before aborting so end() reports NOT_RESPONDING instead of the console's own error.
        hung = true
        console?.abort()
    }

    // The screen is shared with other threads, so it uses the classic video triple buffering.
    // Three screens rotate.
    private val buffers = Array(3) { IntArray(SCREEN_PIXELS) }

    // 0 means no frame has been drawn yet. Frame numbers start at 1.
    @Volatile
    private var published = 0L

    /**
     * Copies the latest frame into [into], which needs [SCREEN_PIXELS] pixels.
     * Returns the frame number, or 0 if nothing has played yet.
     */
    public fun copyFrame(into: IntArray): Long {
        while (true) {
            val seen = published
            if (seen == 0L) return 0L
            buffers[((seen - 1) % buffers.size).toInt()].copyInto(into)
            // If the game has lapped this reader, a new frame was drawn into the buffer
            // we just read. Throw that copy away.
            if (published - seen < buffers.size - 1) return seen
        }
    }

    public fun setButtons(mask: Int, playerIndex: Int = 0) {
        if (playerIndex !in held.indices) return
        // Kept even with no console loaded so load() can replay it.
        held[playerIndex] = mask
        onGameThread { it.setButtons(playerIndex, mask) }
    }

    public fun setPointer(x: Int, y: Int, pointerButtons: Int): Unit = onGameThread { it.setPointer(x, y, pointerButtons) }

    public fun scroll(steps: Int): Unit = onGameThread { it.scroll(steps) }
    public fun type(text: String): Unit = onGameThread { it.type(P8scii.fromUnicode(text)) }

    /** Whether the game reported its pause menu as open after the last frame. */
    @Volatile
    private var menuOpen = false

    /** True from the tap until the game has stepped with it. */
    @Volatile
    private var pauseTapPending = false

    /** Set on the game thread once the tap reached the console. */
    private var pauseTapDelivered = false

    /**
     * Opens the pause menu.
     * Does nothing while the menu is already open, a tap is pending, or the game is not running.
     */
    public fun openPauseMenu(): Boolean {
        if (_status.value != Status.Playing || menuOpen || pauseTapPending) return false
        pauseTapPending = true
        tapPause()
        return true
    }

    /** Presses and releases the pause button for player 1 on the game thread. */
    public fun tapPause() {
        // Read on the caller's thread so the release restores whatever player 1 holds now.
        val buttons = held[0]
        onGameThread {
            it.setButtons(0, buttons or 0x40)
            it.setButtons(0, buttons)
            pauseTapDelivered = true
        }
    }

    private val held = IntArray(8)

    // Bridges the console to the host and the save storage.
    private val consoleHost =
        object : ConsoleHost {
            override fun log(message: String) = host.log(message)

            override fun loadCart(name: String): ByteArray? = host.loadCart(name)

            override fun loadCartData(id: String): IntArray? = saveBuffer.get(id)

            override fun saveCartData(id: String, values: IntArray) {
                saveBuffer.save(id, values)
            }

            override fun memoryLow(): Boolean = isMemoryLow()

            override fun utcOffsetSeconds(): Int = host.utcOffsetSeconds()
        }

    public fun resume() {
        // A game that has ended cannot be resumed.
        if (closed || ended) return
        if (loop?.isActive == true) return
        loop =
            scope.launch(dispatcher) {
                try {
                    (console ?: load())?.let { play(it) }
                } finally {
                    // A pause keeps the console so resume() continues the same game without
                    // reloading.
                    if (closed) console = null
                }
            }
    }

    public fun pause() {
        loop?.cancel()
        loop = null
        // Pending saves are written whenever play is paused.
        saveBuffer.flush()
    }

    override fun close() {
        if (closed) return
        closed = true

        // Aborting stops a frame in progress; cancelling the loop only acts at its next suspension
        // point.
        console?.abort()
        console = null
        loop?.cancel()
        loop = null
        saveBuffer.close()
        scope.cancel()
        // Avoids creating a thread just to close it.
        if (gameThread.isInitialized()) gameThread.value.close()
    }

    // Reads the cart and boots a console; null when either step fails.
    private suspend fun load(): FantasyConsole? {
        val bytes =
            try {
                source()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                host.log("Could not read the cart: $error")
                null
            }
        if (bytes == null) {
            _status.value = Status.Failed(Reason.NO_CART)
            return null
        }
        saveBuffer.load()
        return try {
            val game = FantasyConsole(CartLoader.load(bytes), consoleHost)
            console = game
            // Replays buttons pressed before the console existed.
            held.forEachIndexed { player, mask -> if (mask != 0) game.setButtons(player, mask) }
            game
        } catch (failed: Throwable) {
            // Do not swallow cancellation here.
            if (failed is CancellationException) throw failed
            host.log("Could not load the cart: $failed")
            _status.value = Status.Failed(Reason.NOT_A_CART)
            null
        }
    }

    private suspend fun play(game: FantasyConsole) {
        // A console that is not running after boot ends at once.
        if (game.state != FantasyConsole.State.RUNNING) return end(game)
        _status.value = Status.Playing
        val sound = openAudio(22_050)
        val watchdog =
            scope.launch(watchdogDispatcher) {
                while (isActive) {
                    delay(WATCHDOG_INTERVAL)
                    // This runs on its own dispatcher because a stuck step blocks the game
                    // dispatcher.
                    if (isStuck(maxFrame)) stopHungGame()
                }
            }
        try {
            var due = timeSource.markNow()
            var behind = Duration.ZERO
            var stepped = false

            while (coroutineContext.isActive) {
                // Too far behind: restart the clock instead of racing to catch up.
                if (stepped && behind < -MAX_LAG) due = timeSource.markNow()
                stepped = false

                // The watchdog reads this mark; the finally clears it so a step that throws is not
                // taken for a hang.
                stepStarted = timeSource.markNow()
                try {
                    game.step()
                } finally {
                    stepStarted = null
                }
                menuOpen = game.isPaused
                // The pending flag clears only after a step that followed delivery, so menuOpen
                // reflects the tap first.
                if (pauseTapDelivered) {
                    pauseTapDelivered = false
                    pauseTapPending = false
                }
                if (game.state != FantasyConsole.State.RUNNING) return end(game)
                publishFrame(game)
                sound?.write(game.audioBuffer, game.audioSamples)

                // At 30 fps the next deadline moves by about 33.3 ms.
                due += 1.seconds / game.fps
                behind = -due.elapsedNow() // pos = time to wait, neg = behind
                // Yielding when late still lets input tasks queued on the same dispatcher run
                // between frames.
                if (behind.isPositive()) delay(behind) else yield()
                stepped = true
            }
        } finally {
            watchdog.cancel()
            sound?.close()
        }
    }

    /** Set once the game ends; resume() does nothing after that. */
    @Volatile
    private var ended = false

    private fun end(game: FantasyConsole) {
        // The last screen stays visible after the game ends.
        publishFrame(game)
        ended = true
        console = null
        // A hang takes precedence over the game's error.
        _status.value = Status.Stopped(if (hung) NOT_RESPONDING else game.error)
    }

    private fun publishFrame(game: FantasyConsole) {
        val frame = published + 1
        // The frame is drawn before its number is published, so a reader never picks a buffer
        // still being drawn.
        game.render(buffers[((frame - 1) % buffers.size).toInt()])
        published = frame
        _frameNumber.value = frame
    }

    private companion object {
        const val SCREEN_PIXELS: Int = 128 * 128

        /** Falling further behind than this restarts the frame clock. */
        val MAX_LAG: Duration = 250.milliseconds
        val WATCHDOG_INTERVAL: Duration = 1.seconds

        /** Set as the error when the game hangs in a frame. */
        const val NOT_RESPONDING: String = "the game stopped responding"
    }
}
