/*
 * Tests a small Lua-like interpreter end to end: each case passes source to a helper that loads
 * it, runs it as a coroutine on the interpreter's scheduler, and compares what was printed or
 * which error was raised. The helper registers print and the coroutine built-ins before an
 * optional setup callback, so a test can add its own functions. Some tests also call the
 * fixed-point number helpers and the table walk directly.
 */
package com.bririria.kiko.lua

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LuaTest {
    /** Runs [src] through Parser and Interpreter the way the console does; gives what it printed. */
    private fun run(src: String, setup: (Interpreter) -> Unit = {}): String {
        val interp = Interpreter()
        val out = StringBuilder()
        // Arguments are joined by single spaces and end with a newline; returning NONE makes the
        // call give back no values.
        interp.register("print") { args -> out.append(args.joinToString(" ") { Interpreter.tostr(it) }).append('\n'); NONE }
        interp.register("cocreate") { args -> listOf(LuaCoroutine(args[0] as LuaFunction)) }
        // Everything after the coroutine is handed to it as the resumed values.
        interp.register("coresume") { args -> interp.resume(args[0] as LuaCoroutine, args.drop(1)) }
        interp.register("costatus") { args -> listOf((args[0] as LuaCoroutine).status) }
        interp.register("yield") { args -> interp.yieldValues(args) }
        setup(interp)
        val chunk = interp.load(src)
        // Stays null until the chunk's coroutine completes, whether it returns or fails.
        var result: Result<List<Any?>>? = null
        interp.scheduler.post {
            suspend { chunk.call(interp, NONE) }.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        }
        // Nothing runs until the scheduler is drained, so the posted chunk and any coroutines it
        // starts all finish inside this call.
        interp.scheduler.run()
        // If the chunk never completed, the `!!` throws; if it failed, getOrThrow rethrows the Lua
        // error so assertFailsWith can catch it.
        result!!.getOrThrow()
        // Dropping the trailing newline lets the expected strings leave off the last line break.
        return out.toString().trimEnd()
    }

    @Test
    fun fixedPointArithmeticAndPrinting() {
        // Worked values: 1/3 prints four decimals as 0.3333; -1 % 5 gives 4 and -3 \ 2 gives -2,
        // both rounding toward negative infinity; the hex fraction .8 is one half, so 0x7fff.8 is
        // 32767.5; 32768 wraps to -32768; the string "3" plus 4 gives 7.
        assertEquals(
            "0.3333\n-0.5\n2.5\n4\n-2\n1\n0.25\n32767.5\n-32768\n8\n3\n7",
            run(
                """
                print(1/3) print(-1/2) print(5/2) print(-1 % 5) print(-3 \ 2) print(7 \ 4)
                print(0.25) print(0x7fff.8) print(32768) print(2^3) print(0b11) print("3" + 4)
                """,
            ),
        )
        assertEquals(Fix.fromInt(3) / 2, Fix.parse("1.5"))
        assertEquals("-0.1", Fix.toStr(Fix.parse("-0.1")!!))
        // Dividing a positive value by zero saturates to the largest Int instead of throwing.
        assertEquals(Int.MAX_VALUE, Fix.div(Fix.ONE, 0))
        assertEquals(Fix.fromInt(6), Fix.mul(Fix.fromInt(2), Fix.fromInt(3)))
        assertEquals("true false true", run("print(1 < 2, 2 != 2, -1 <= -1)"))
        // 3 ^^ 2 gives 1 because the compound operator applies to y in place, and 1 << 4 gives 16.
        assertEquals("6 1 -3 16", run("x = 5 x += 1 y = 3 y ^^= 2 z = ~3 w = 1 << 4 print(x, y, z, w)"))
        // The key of an indexed target is worked out once: one call, and the slot it names grows.
        assertEquals("1 11", run("n = 0 t = {10} function k() n += 1 return n end t[k()] += 1 print(n, t[1])"))
    }

    @Test
    fun closuresKeepTheirOwnUpvalues() {
        assertEquals(
            "2 1 1\n10 20 30",
            run(
                """
                local function counter()
                  local n = 0
                  return function() n += 1 return n end
                end
                local a, b = counter(), counter()
                a() print(a(), b(), b() - 1 + 0 * a())
                local fs = {}
                for i = 1, 3 do fs[i] = function() return i * 10 end end
                print(fs[1](), fs[2](), fs[3]())
                """,
            ),
        )
    }

    @Test
    fun varargsSpreadAtTheEndOfALists() {
        assertEquals(
            "3 a c\n1 2 3\n2",
            run(
                """
                local function f(...) local t = {...} return #t, ... end
                local n, first, _, last = f("a", "b", "c")
                print(n, first, last)
                local function g(...) return ... end
                print(g(1, 2, 3))
                print((g(2, 3)))
                """,
            ),
        )
    }

    @Test
    fun gotoJumpsToItsLabelAndLoopsBreak() {
        assertEquals(
            "1 3 5\n4",
            run(
                """
                local s = ""
                for i = 1, 6 do
                  if i % 2 == 0 then goto continue end
                  s = s .. (s == "" and "" or " ") .. i
                  ::continue::
                end
                print(s)
                local n = 0
                ::top:: n += 1
                if n < 4 then goto top end
                while true do break end
                print(n)
                """,
            ),
        )
        // A goto whose label does not exist is reported as a LuaError.
        assertFailsWith<LuaError> { run("goto nowhere") }
    }

    @Test
    fun aWalkThatClearsTheWholeNumberKeyItIsOnGoesOn() {
        // Whole numbers past the array part are kept in the hash, after the string key here.
        val t = LuaTable()
        t.rawset("name", Fix.ONE)
        listOf(10, 20, 30).forEach { t.rawsetInt(it, Fix.ONE) }
        val visited = ArrayList<Any?>()
        var key = t.next(null)
        while (key != null) {
            visited += key
            // Clearing the key under the walk must not lose its place: next(key) still has to find
            // the following key, as the four-entry visited list shows.
            if (key is Int) t.rawset(key, null)
            key = t.next(key)
        }
        assertEquals(listOf<Any?>("name", Fix.fromInt(10), Fix.fromInt(20), Fix.fromInt(30)), visited)
    }

    @Test
    fun coroutinesYieldAndResume() {
        // Trace: resuming with 1 binds a and yields 1; resuming with 4 binds b and yields 5; the
        // third resume returns "done" and leaves the coroutine dead; a fourth resume reports false
        // and a message instead of throwing.
        assertEquals(
            "true 1\ntrue 5\nsuspended\ntrue done\ndead\nfalse cannot resume dead coroutine",
            run(
                """
                local co = cocreate(function(a)
                  local b = yield(a)
                  yield(a + b)
                  return "done"
                end)
                print(coresume(co, 1))
                print(coresume(co, 4))
                print(costatus(co))
                print(coresume(co))
                print(costatus(co))
                print(coresume(co))
                """,
            ),
        )
        // An error in the coroutine comes back to the resumer as false and its message.
        assertEquals("false line 1: attempt to call a nil value (global 'nope')", run("print(coresume(cocreate(function() nope() end)))"))
    }

    @Test
    fun errorsNameTheCulpritAndItsLine() {
        // luaMessage holds the text with its line prefix, which is what each case below compares.
        fun message(src: String) = assertFailsWith<LuaError> { run(src) }.luaMessage
        assertEquals("line 2: attempt to call a nil value (global 'missing')", message("x = 1\nmissing()"))
        assertEquals("line 1: attempt to perform arithmetic on a nil value (local 'y')", message("local y print(1 + y)"))
        assertEquals("line 1: attempt to index a nil value (field 'b')", message("a = {} print(a.b.c)"))
        assertEquals("line 1: attempt to call a nil value (method 'go')", message("t = {} t:go()"))
        assertEquals("line 1: attempt to concatenate a boolean value (global 'flag')", message("flag = true print('x' .. flag)"))
        assertEquals("line 1: attempt to compare number with nil", message("print(1 < nil)"))
        // Syntax errors come from loading and use their own type; the check only requires the line
        // to be named.
        assertTrue(assertFailsWith<LuaSyntaxError> { run("x = = 1") }.message!!.contains("line 1"))
    }

    @Test
    fun abortStopsARunawayLoop() {
        // Captured here so the tick function, registered during setup, can reach the interpreter
        // that runs it.
        var interp: Interpreter? = null
        assertFailsWith<LuaAbort> {
            run("while true do tick() end") { i ->
                interp = i
                var n = 0
                // On the hundredth call the abort flag is set, and the endless loop has to end
                // with LuaAbort.
                i.register("tick") { if (++n == 100) interp!!.abortRequested = true; NONE }
            }
        }
    }
}
