package com.bririria.kiko.runtime

import com.bririria.kiko.cart.Cart
import com.bririria.kiko.cart.CartFormatException
import com.bririria.kiko.cart.CartLoader
import com.bririria.kiko.lua.Closure
import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaAbort
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaFunction
import com.bririria.kiko.lua.LuaSyntaxError
import com.bririria.kiko.lua.NONE

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * The console: loads a cartridge and steps it frame by frame.
 *
 * The cart's program runs as a coroutine that suspends at each `flip` and is
 * resumed by the next [step].
 */
class FantasyConsole(cart: Cart, val host: ConsoleHost = object : ConsoleHost {}) {
    /** The cartridge being run. Changes when the game hands off to another cart. */
    var cart: Cart = cart
        private set

    internal val ram = Ram()
    internal val graphics = Graphics(ram)
    internal val audio = Audio(ram)
    internal val input = Input(ram)
    internal val printer = Printer(ram, graphics, audio)
    internal val menu = PauseMenu()

    /** The parameter passed to `run`. */
    internal var runParam: String = ""

    /** The carts handed off from, so [goBack] can return to them. */
    private val breadcrumbs = arrayListOf<Breadcrumb>()

    /** Carts loaded by other carts, cached by filename. Absent entries are cached too. */
    private val otherCarts = hashMapOf<String, Cart?>()

    /** The frame's time budget is measured from here. */
    private var frameStart = TimeSource.Monotonic.markNow()

    /** The host asked to open the pause menu. */
    private var pauseRequested = false

    /** True while a menu callback is executing, so it can't wait for frames. */
    private var inCallback = false

    /** True while `_draw` runs; the frame hook doesn't wait for frames then. */
    private var inDraw = false

    /** The interpreter is rebuilt on every boot for a fully clean slate. */
    internal var interp = Interpreter()
        private set

    enum class State { RUNNING, FINISHED, STOPPED, ERROR }

    var state: State = State.RUNNING
        private set

    /** The runtime error message when [state] is [State.ERROR]. */
    var error: String? = null
        private set

    /** The running game's frame rate: 60 with `_update60`, else 30. */
    var fps = 30
        internal set

    /** Number of frames stepped so far. */
    var frameCount = 0L
        private set

    /** The fixed-point `time()`, advanced every frame. */
    internal var timeBits = 0

    /** The mixed output of the last frame, mono. */
    val audioBuffer = FloatArray(736)
    var audioSamples = 0
        private set

    /** Carries the leftover of [SAMPLE_RATE] / fps between frames. */
    private var audioRemainder = 0

    private var chunk: Closure? = null
    private var started = false
    private var frameWaiter: Continuation<Unit>? = null
    private var restartRequested = false

    /** The cart's persisted-data key, or null if it doesn't call `cartdata`. */
    internal var cartDataId: String? = null
    internal var cartDataDirty = false

    init { boot() }

    /** The label of the top breadcrumb, if the loaded cart continues another one. */
    internal val breadcrumbLabel: String? get() = breadcrumbs.lastOrNull()?.label

    private fun boot() {
        ram.bytes.fill(0)
        // The first 0x4300 bytes of ROM are copied in. The rest of RAM stays zeroed.
        for (i in 0 until 0x4300) ram.bytes[i] = cart.rom[i]

        graphics.reset()
        interp = Interpreter()
        interp.memory = ram
        interp.memoryHook = ::checkMemory
        interp.frameHook = {
            checkMemory()
            // Outside `_draw` and menu callbacks, a Lua call past the frame's time
            // budget waits for the next frame, which catches programs that never flip.
            if (!inDraw && !inCallback && frameStart.elapsedNow() > 1.seconds / fps)
                waitFrame()
        }
        Api(this, interp).install()

        state = State.RUNNING
        error = null
        started = false
        frameWaiter = null
        restartRequested = false
        cartDataId = null
        cartDataDirty = false
        timeBits = 0
        fps = 30
        menu.close()
        // Menu items added by the previous run are removed.
        menu.items.fill(null)
        pauseRequested = false

        chunk = try {
            // The builtin locals share line 1 with the game's code, so its line
            // numbers are unchanged; the main loop goes last.
            val src = BUILTIN_LOCALS + cart.code + "\n" + MAIN_LOOP
            interp.load(src)
        } catch (e: LuaSyntaxError) {
            fail(e.message ?: "syntax error")
            null
        }
    }

    /** Games allocating without bound are stopped with a runtime error instead of
     *  taking the host down. */
    private fun checkMemory() {
        if (host.memoryLow()) throw LuaError("out of memory")
    }

    /** Advances one frame: pumps the cart's coroutine from one flip to the next. */
    fun step() {
        if (state != State.RUNNING) return
        frameStart = TimeSource.Monotonic.markNow()
        // Input is updated before the menu step because the pause check reads btnp.
        input.beginFrame()

        if (stepMenu()) {
            // The game is frozen while the menu is open: no audio this tick.
            audioSamples = 0
            return
        }

        // Read before either branch; it is null until the cart first suspends at a flip.
        val waiter = frameWaiter
        if (!started) {
            // The first pump enters the cart's chunk, which calls _init() and then
            // runs _update/_draw in its loop.
            started = true
            // A cart with a syntax error has no chunk, but fail() has already set ERROR, so later
            // steps return at the state check.
            val body = this.chunk ?: return
            val main: suspend () -> Unit = { mainLoop(body) }
            interp.scheduler.post {
                // Every way the game's coroutine ends, including run, stop and load requests,
                // arrives in ended().
                main.startCoroutine(Continuation(EmptyCoroutineContext) { ended(it) })
            }
        } else {
            // Resumes the game from inside the scheduler.
            if (waiter == null) return
            // Cleared before resuming, because the resumed game stores a fresh continuation at its
            // next flip. A stale one left here would be resumed twice.
            frameWaiter = null
            interp.scheduler.post { waiter.resume(Unit) }
        }
        // Drives the game's coroutine until it reaches its next frame boundary.
        interp.scheduler.run()

        frameCount++
        timeBits += 65536 / fps
        mixAudio()
        flushCartData()

        // Rebooting comes last, after this frame's audio and save data are flushed, so the next
        // step starts the new cart from scratch.
        if (restartRequested) boot()
    }

    /** The open menu runs here, outside the game's coroutine, against the frozen
     *  program. Returns true while the game must not advance. */
    private fun stepMenu(): Boolean {
        if (!menu.isOpen) {
            // Button 6 of player 0 or player 1 opens the menu.
            val pauseNow = input.btnp(6, 0, fps) ||
                input.btnp(6, 1, fps)
            if (!(pauseNow || pauseRequested)) return false
            pauseRequested = false
            // A nonzero byte at 0x5F30 swallows one button-triggered pause and is then cleared. A
            // host request still opens the menu.
            if (ram.get(0x5F30) != 0 && pauseNow) { ram.set(0x5F30, 0); return false }
            menu.open()
            return true
        }
        when (val a = menu.step(input, fps)) {
            PauseMenu.Action.Resume -> menu.close()
            PauseMenu.Action.Reset -> { menu.close(); boot() }
            is PauseMenu.Action.Call -> {
                // A returning `true` keeps the menu open; anything else resumes.
                val keep = callNow(a.callback, listOf(Fix.fromInt(a.buttons)))?.firstOrNull() == true
                if (!keep) menu.close()
            }
            PauseMenu.Action.None -> {}
        }
        return true
    }

    /** Runs a Lua callback to completion on its own coroutine, outside the game's
     *  frames. Returns its values, or null if it didn't return them. */
    private fun callNow(fn: LuaFunction, args: List<Any?>): List<Any?>? {
        var result: List<Any?>? = null
        inCallback = true
        val body: suspend () -> List<Any?> = { fn.call(interp, args) }
        interp.scheduler.post {
            body.startCoroutine(Continuation(EmptyCoroutineContext) { r ->
                r.fold({ result = it }, { ended(Result.failure(it)) })
            })
        }
        interp.scheduler.run()
        inCallback = false
        // step() returns early while the menu is open, so a restart asked for by a callback must
        // be applied here.
        if (restartRequested) boot()
        return result
    }

    /** Opens the menu when idle (from the host/shell). */
    internal fun requestPause() { pauseRequested = true }

    /** This frame's elapsed time as a fraction of its budget, capped at [MAX_CPU_LOAD]. */
    internal fun cpuLoad(): Double =
        (frameStart.elapsedNow().inWholeMicroseconds / (1E06 / fps)).coerceAtMost(MAX_CPU_LOAD)

    /** Send a pointer sample: screen position (0..127) and button mask. */
    fun setPointer(x: Int, y: Int, buttons: Int) = input.setPointer(x, y, buttons)

    /** Queue scroll-wheel steps (+up/−down). */
    fun scroll(steps: Int) = input.scroll(steps)

    /** Queue typed characters (host keyboard text). */
    fun type(text: String) = input.type(text)

    /** Asks the interpreter to abort the running cart. */
    fun abort() { interp.abortRequested = true }

    /** Set a player's full button state: bits 0..5 = left right up down O X. */
    fun setButtons(player: Int, mask: Int) = input.setButtons(player, mask)

    /** True while the pause menu is open (the cart is frozen, the host pauses too). */
    val isPaused: Boolean get() = menu.isOpen

    /** Renders the current frame, and the pause menu if open, into [out]. */
    fun render(out: IntArray) {
        graphics.render(out)
        if (menu.isOpen) menu.draw(out)
    }

    /** Runs the cart's entry chunk. */
    private suspend fun mainLoop(body: Closure) {
        body.call(interp, NONE)
    }

    /** Runs `_draw`; the frame hook doesn't wait for frames while it runs. */
    internal suspend fun runDraw(draw: Any?) {
        inDraw = true
        // inDraw is cleared even when _draw throws, so the frame hook can wait again.
        try { interp.call(draw, NONE) } finally { inDraw = false }
    }

    private fun global(name: String) = interp.globals.rawget(name) as? LuaFunction

    /** A flip: suspends the cart until the next [step] resumes it. Does nothing
     *  inside a menu callback. */
    internal suspend fun waitFrame() {
        // Flips are skipped during a callback so that callNow's scheduler run finishes in this
        // tick.
        if (inCallback) return
        suspendCoroutine { frameWaiter = it }
    }

    // A negative count waits no frames.
    internal suspend fun waitFrames(n: Int) { repeat(n.coerceAtLeast(0)) { waitFrame() } }

    /** The cart's coroutine ended — normally, with a runtime error, or by request. */
    private fun ended(result: Result<Unit>) {
        val e = result.exceptionOrNull()
        when {
            e == null -> state = State.FINISHED
            e is RestartRequest -> restartRequested = true
            e is StopRequest -> state = State.STOPPED
            e is LoadRequest -> switchTo(e)
            // `abort()`: a clean stop, not an error screen.
            e is LuaAbort -> state = State.STOPPED
            e is LuaError -> fail("runtime error ${e.luaMessage}", e.trace)
            e::class.simpleName == "StackOverflowError" -> fail("runtime error: stack overflow")
            else -> fail("internal error: $e")
        }
    }

    private fun fail(message: String, trace: List<String> = emptyList()) {
        state = State.ERROR
        error = if (trace.isEmpty()) message
        else message + trace.joinToString("") { "\n  in $it" }
        // Reset the draw state, then print up to 6 lines of the message over a box
        // at the bottom of the screen.
        graphics.reset()
        // Only the message is drawn, not the trace, in lines of 31 characters, at most 6 of them.
        // With 2 lines the box starts at y=113 and the text is printed at y=115 and y=121.
        val lines = message.chunked(31).take(6)
        val top = 127 - lines.size * 6 - 2
        graphics.rect(0, top, 127, 127, 0, true)
        lines.forEachIndexed { i, text ->
            printer.printNow(text, 1, 127 - (lines.size - i) * 6, 8)
        }
    }

    /** Mixes this frame's share of samples into [audioBuffer]; the remainder carries
     *  over to the next frame. */
    private fun mixAudio() {
        // At 30 fps, 22050 / 30 gives 735 samples with no remainder. At 60 fps it gives 367 with
        // remainder 30, so the next frame gets 22080 / 60 = 368. The buffer holds the largest
        // count, 736.
        val total = SAMPLE_RATE + audioRemainder
        audioSamples = total / fps
        audioRemainder = total % fps
        audio.render(audioBuffer, 0, audioSamples)
    }

    /** Writes the 256-byte buffer back to the host when the program changed it. */
    private fun flushCartData() {
        val id = cartDataId ?: return
        if (!cartDataDirty) return
        // The flag is cleared before saving, so a later write marks it dirty again.
        cartDataDirty = false
        // 64 words of 4 bytes cover the 256 bytes starting at 0x5E00.
        val ints = IntArray(64) { i -> ram.peek4(0x5E00 + i * 4) }
        host.saveCartData(id, ints)
    }

    internal fun requestRestart(param: String?): Nothing {
        // A null param keeps the previous runParam.
        if (param != null) runParam = param
        throw RestartRequest()
    }

    internal fun requestStop(message: String?): Nothing {
        // x, y and colour are read from 0x5F26, 0x5F27 and 0x5F25, in the same argument order
        // fail() uses.
        message?.let { printer.printNow(it, ram.get(0x5F26), ram.get(0x5F27), ram.get(0x5F25)) }
        throw StopRequest()
    }

    internal fun requestLoad(name: String, breadcrumb: String?, param: String?): Nothing {
        throw LoadRequest(name, breadcrumb, param)
    }

    /** Returns to the cart that handed off, if any, and restarts it with its saved
     *  parameter. */
    internal fun goBack() {
        // With no breadcrumb this returns normally and the cart keeps running.
        val crumb = breadcrumbs.removeLastOrNull() ?: return
        // The cart and param are set before throwing, so the restart boots the earlier cart.
        cart = crumb.cart
        runParam = crumb.param
        throw RestartRequest()
    }

    /** Mid-session cart switch: the next [step] boots the target cart. */
    private fun switchTo(r: LoadRequest) {
        // A missing target leaves the current cart in ERROR with no switch.
        val next = otherCart(r.name) ?: return fail("this game continues in another cartridge (${r.name}), which can't be loaded here")
        // A label shorter than two characters records no way back.
        if (r.breadcrumb != null && r.breadcrumb.length > 1)
            // Saved before cart and runParam are overwritten below.
            breadcrumbs.add(Breadcrumb(cart, r.breadcrumb, runParam))
        cart = next
        runParam = r.param ?: ""
        // The boot happens at the end of the current step, not here inside the coroutine's
        // completion.
        restartRequested = true
    }

    /** Loads (and caches) another cart, or null if it is missing or malformed. */
    internal fun otherCart(name: String): Cart? = otherCarts.getOrPut(name) {
        // A malformed cart is treated like a missing one. Other exceptions propagate.
        try { host.loadCart(name)?.let(CartLoader::load) } catch (e: CartFormatException) { null }
    }

    private class Breadcrumb(val cart: Cart, val label: String, val param: String)

    /** Thrown by `load()` to end this cart's run in favour of another one. */
    private class LoadRequest(val name: String, val breadcrumb: String?, val param: String?)
        : Exception("load $name")

    // Thrown by `run()` to unwind the cart so it boots again.
    private class RestartRequest : Exception("run")

    // Thrown by `stop` to unwind the cart without surfacing a runtime error.
    private class StopRequest : Exception("stop")

    companion object {
        const val SCREEN_SIZE = 128

        const val SAMPLE_RATE = 22050

        /** Thread stack size recommended for running the console (128 MiB). */
        const val RECOMMENDED_STACK_BYTES = 134217728L

        // Upper bound reported by cpuLoad, as a fraction of the frame budget.
        private const val MAX_CPU_LOAD = 2.0

        // The built-in names, bound as locals at the top of the chunk.
        private val BUILTIN_LOCALS = buildString {
            val names = listOf(
                "time", "sub", "chr", "ord", "tostr", "tonum", "add", "del", "deli", "clip",
                "color", "pal", "palt", "fillp", "pget", "pset", "sget", "sset", "fget", "fset",
                "circ", "circfill", "rect", "rectfill", "oval", "ovalfill", "line", "spr", "sspr",
                "mget", "mset", "tline", "peek", "poke", "peek2", "poke2", "peek4", "poke4",
                "memcpy", "memset", "max", "min", "mid", "flr", "ceil", "cos", "sin", "atan2",
                "srand", "band", "bor", "bxor", "bnot", "shl", "shr", "lshr", "rotl", "rotr"
            )
            // Produces "local time,sub,…=time,sub,… " with no newline. The trailing space keeps
            // the names apart from the cart's first token.
            append("local ").append(names.joinToString(",")).append("=").append(names.joinToString(",")).append(" ")
        }

        // Appended after the cart's code: calls `_init`, then runs `_update60` or
        // `_update` and `_draw` once per frame, setting the frame rate each time.
        private const val MAIN_LOOP = "if (_init) _init()\n" +
            "if _update or _update60 or _draw then while true do\n" +
            "if _update60 then __fc_fps(60) _update60() " +
            "elseif _update then __fc_fps(30) _update() end\n" +
            "if (_draw) __fc_draw(_draw)\n" +
            "__fc_flip() end end"
    }
}
