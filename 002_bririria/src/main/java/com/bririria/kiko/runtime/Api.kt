/*
 * Registers the console's built-in functions as globals of one interpreter, each a suspendable
 * native that takes the Lua argument list and returns its results as a list, with NONE meaning no
 * results. Arguments are read leniently through num, int, bool and table, so missing or wrongly
 * typed values fall back to defaults instead of raising. Most functions read or write console RAM
 * directly or hand off to Graphics, the printer, input, audio and the host; install must run
 * before the cart's code can see any of these globals.
 */
package com.bririria.kiko.runtime

import com.bririria.kiko.lua.Fix
import com.bririria.kiko.lua.Interpreter
import com.bririria.kiko.lua.LuaCoroutine
import com.bririria.kiko.lua.LuaError
import com.bririria.kiko.lua.LuaFunction
import com.bririria.kiko.lua.LuaTable
import com.bririria.kiko.lua.NONE
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** The console's built-in functions, installed as globals of the cart's [interp]. */
internal class Api(private val console: FantasyConsole, private val interp: Interpreter) {
    private val ram get() = console.ram
    private val gfx get() = console.graphics
    /**
     * Seeded from the clock, so rnd differs between runs until srand reseeds it.
     */
    private var random = Random(System.nanoTime())

    private fun fn(name: String, body: suspend (List<Any?>) -> List<Any?>) = interp.register(name, body)

    /**
     * Argument i as the interpreter's raw number, fraction bits included; a missing or non-numeric
     * argument gives default, which must be raw too, as with Fix.ONE below.
     */
    private fun num(a: List<Any?>, i: Int, default: Int = 0): Int = interp.toNumber(a.getOrNull(i)) ?: default

    /** The whole part of argument [i]. */
    private fun int(a: List<Any?>, i: Int, default: Int = 0): Int = a.getOrNull(i)?.let { interp.toNumber(it)?.let(Fix::toInt) } ?: default

    /**
     * Lua truthiness, so a missing argument counts as nil and therefore false.
     */
    private fun bool(a: List<Any?>, i: Int) = Interpreter.truthy(a.getOrNull(i))

    private fun one(v: Any?): List<Any?> = listOf(v)

    private fun fix(i: Int) = one(Fix.fromInt(i))

    /** Colour argument [i]; a given colour also becomes the pen. */
    private fun color(a: List<Any?>, i: Int): Int = gfx.color(a.getOrNull(i)?.let { int(a, i) })

    private fun table(a: List<Any?>, i: Int): LuaTable? = a.getOrNull(i) as? LuaTable

    fun install() {
        installLua()
        installMath()
        installMemory()
        installGraphics()
        installSystem()
        // The button glyphs name their button numbers.
        for ((glyph, b) in listOf(139 to 0, 145 to 1, 148 to 2, 131 to 3, 142 to 4, 151 to 5)) {
            interp.globals.rawset(glyph.toChar().toString(), Fix.fromInt(b))
        }
    }

    private fun installLua() {
        // No arguments give the empty string while an explicit nil gives the interpreter's nil
        // text; a number is shown in hex only when the second argument is truthy.
        fn("tostr") { a ->
            val v = a.getOrNull(0)
            one(if (a.isEmpty()) "" else if (v is Int && bool(a, 1)) Fix.toHex(v) else Interpreter.tostr(v))
        }
        // An unconvertible value yields no results at all, not nil.
        fn("tonum") { a -> interp.toNumber(a.getOrNull(0))?.let(::one) ?: NONE }
        fn("type") { a -> if (a.isEmpty()) throw LuaError("bad argument #1 to 'type' (value expected)") else one(Interpreter.typeName(a[0])) }
        // Indices are 1-based and inclusive, and negative ones count from the end: with s =
        // "hello", sub(s, -3) turns -3 into 5 - 3 + 1 = 3 and returns "llo". Ends out of range are
        // clamped, and a crossed range gives the empty string.
        fn("sub") { a ->
            val s = Interpreter.tostr(a.getOrNull(0))
            val n = s.length
            fun at(i: Int, d: Int) = int(a, i, d).let { if (it < 0) n + it + 1 else it }
            val from = at(1, 1).coerceAtLeast(1)
            val to = at(2, n).coerceAtMost(n)
            one(if (from > to) "" else s.substring(from - 1, to))
        }
        // Each argument becomes one character from its low byte, so several arguments build a
        // string of that many characters.
        fn("chr") { a -> one(String(CharArray(a.size) { (int(a, it) and 0xFF).toChar() })) }
        // Returns count codes (default 1) from the 1-based position from (default 1) as separate
        // results; a non-string gives no results, and positions past the end are dropped rather
        // than returned as nil.
        fn("ord") { a ->
            val s = a.getOrNull(0) as? String ?: return@fn NONE
            val from = int(a, 1, 1)
            (0 until int(a, 2, 1)).mapNotNull { s.getOrNull(from - 1 + it)?.let { c -> Fix.fromInt(c.code and 0xFF) } }
        }
        // Unless a third argument is given and falsy, parts that parse as numbers are stored as
        // numbers.
        fn("split") { a ->
            val s = Interpreter.tostr(a.getOrNull(0))
            val sep = a.getOrNull(1)
            val convert = a.size < 3 || bool(a, 2)
            val parts = when (sep) {
                is Int -> s.chunked(Fix.toInt(sep).coerceAtLeast(1))
                "" -> s.map { it.toString() }
                else -> s.split(sep as? String ?: ",")
            }
            val t = LuaTable(parts.size)
            parts.forEachIndexed { i, p -> t.rawsetInt(i + 1, if (convert) Fix.parse(p) ?: p else p) }
            one(t)
        }
        // With three arguments the value is inserted at the given index; otherwise it is appended
        // after the current length. Either way the value is returned, and a non-table gives no
        // results.
        fn("add") { a ->
            val t = table(a, 0) ?: return@fn NONE
            if (a.size > 2) t.insert(int(a, 2), a[1]) else t.rawsetInt(t.length() + 1, a.getOrNull(1))
            one(a.getOrNull(1))
        }
        fn("del") { a ->
            val t = table(a, 0) ?: return@fn NONE
            // Only the first element equal by the interpreter's equality is removed, later ones
            // shift down, and it is returned; no match gives no results.
            for (i in 1..t.length()) if (interp.equals(t.rawgetInt(i), a.getOrNull(1))) return@fn one(t.removeAt(i))
            NONE
        }
        fn("deli") { a ->
            val t = table(a, 0) ?: return@fn NONE
            // The index defaults to the length, so deli(t) removes the last element.
            one(t.removeAt(int(a, 1, t.length())))
        }
        fn("count") { a ->
            val t = table(a, 0) ?: return@fn fix(0)
            // With a value, counts the elements equal to it by Kotlin ==, the same comparison
            // rawequal uses.
            if (a.size < 2) fix(t.length()) else fix((1..t.length()).count { t.rawgetInt(it) == a[1] })
        }
        fn("all") { a ->
            // A snapshot, so items deleted while iterating are each still visited once.
            val t = table(a, 0)
            // Nil holes are dropped from the snapshot, so iteration does not stop at them.
            val items = if (t == null) emptyList() else (1..t.length()).map { t.rawgetInt(it) }.filterNotNull()
            var i = 0
            // The iterator ignores its arguments and returns nil once past the snapshot, which
            // ends a generic for.
            one(com.bririria.kiko.lua.NativeFunction("all") { one(items.getOrNull(i++)) })
        }
        fn("foreach") { a ->
            val t = table(a, 0) ?: return@fn NONE
            // The callback runs over a snapshot taken first, with nils skipped, so it may change
            // the table while the loop runs.
            for (v in (1..t.length()).mapNotNull { t.rawgetInt(it) }) interp.call(a.getOrNull(1), listOf(v))
            NONE
        }
        // Held in a local so that pairs can return this same function object.
        val next = com.bririria.kiko.lua.NativeFunction("next") { a ->
            val t = table(a, 0) ?: throw LuaError("bad argument #1 to 'next' (table expected)")
            val k = t.next(a.getOrNull(1))
            // The end of the table gives a single nil; otherwise the key and its raw value.
            if (k == null) one(null) else listOf(k, t.rawget(k))
        }
        interp.globals.rawset("next", next)
        fn("pairs") { a ->
            val t = a.getOrNull(0)
            (t as? LuaTable)?.metatable?.rawget("__pairs")?.let { return@fn interp.call(it, listOf(t)).take(3) }
            listOf(next, t, null)
        }
        fn("ipairs") { a ->
            val t = a.getOrNull(0)
            listOf(
                com.bririria.kiko.lua.NativeFunction("ipairs") { s ->
                    val i = Fix.toInt(interp.toNumber(s.getOrNull(1)) ?: 0) + 1
                    val v = interp.index(s.getOrNull(0), Fix.fromInt(i))
                    if (v == null) one(null) else listOf(Fix.fromInt(i), v)
                },
                t, Fix.fromInt(0),
            )
        }
        // select("#", ...) counts the values after the selector. Otherwise n counts from 1 past
        // the selector, or back from the end when negative: with arguments (n, x, y, z), n = 2
        // drops two and gives y, z, and n = -1 drops 4 - 1 = 3 and gives z. The drop is at least
        // 1, so the selector itself never comes back.
        fn("select") { a ->
            val n = a.getOrNull(0)
            if (n == "#") fix(a.size - 1) else a.drop(int(a, 0).let { if (it < 0) a.size + it else it }.coerceAtLeast(1))
        }
        // Returns elements i through j raw, by default 1 through the length; a crossed range gives
        // no results.
        fn("unpack") { a ->
            val t = table(a, 0) ?: return@fn NONE
            (int(a, 1, 1)..int(a, 2, t.length())).map { t.rawgetInt(it) }
        }
        fn("pack") { a ->
            val t = LuaTable(a.size)
            a.forEachIndexed { i, v -> t.rawsetInt(i + 1, v) }
            // n records the count, so trailing nil arguments are not lost.
            t.rawset("n", Fix.fromInt(a.size))
            one(t)
        }
        fn("setmetatable") { a ->
            val t = table(a, 0) ?: throw LuaError("bad argument #1 to 'setmetatable' (table expected)")
            t.metatable = table(a, 1)
            one(t)
        }
        fn("getmetatable") { a -> one(table(a, 0)?.metatable) }
        fn("rawget") { a -> one(table(a, 0)?.rawget(a.getOrNull(1))) }
        fn("rawset") { a -> table(a, 0)?.rawset(a.getOrNull(1), a.getOrNull(2)); one(a.getOrNull(0)) }
        fn("rawequal") { a -> one(a.getOrNull(0) == a.getOrNull(1)) }
        // A table gives its length, a string its character count, and anything else 0.
        fn("rawlen") { a -> fix(table(a, 0)?.length() ?: (a.getOrNull(0) as? String)?.length ?: 0) }
        // On success all arguments are returned unchanged; on failure the second argument itself
        // becomes the error value, whatever its type.
        fn("assert") { a -> if (!bool(a, 0)) throw LuaError(a.getOrNull(1) ?: "assertion failed!") else a }
        fn("cocreate") { a -> one(LuaCoroutine(a.getOrNull(0) as? LuaFunction ?: throw LuaError("bad argument #1 to 'cocreate' (function expected)"))) }
        fn("coresume") { a ->
            val co = a.getOrNull(0) as? LuaCoroutine ?: throw LuaError("bad argument #1 to 'coresume' (coroutine expected)")
            // The remaining arguments become the values the coroutine receives.
            interp.resume(co, a.drop(1))
        }
        // A non-coroutine gives nil.
        fn("costatus") { a -> one((a.getOrNull(0) as? LuaCoroutine)?.status) }
        fn("yield") { a -> interp.yieldValues(a) }
    }

    private fun installMath() {
        // max and min compare raw numbers, so fractions count, and a missing argument is 0.
        fn("max") { a -> one(maxOf(num(a, 0), num(a, 1))) }
        fn("min") { a -> one(minOf(num(a, 0), num(a, 1))) }
        // Returns the middle of three values: x = 1, y = 5, z = 3 gives max(min(1, 5), min(max(1,
        // 5), 3)) = max(1, 3) = 3.
        fn("mid") { a ->
            val x = num(a, 0)
            val y = num(a, 1)
            val z = num(a, 2)
            one(maxOf(minOf(x, y), minOf(maxOf(x, y), z)))
        }
        // The fraction sits in the low 16 bits, so clearing them floors toward minus infinity:
        // -1.5 is 0xFFFE8000 and becomes 0xFFFE0000, which is -2.
        fn("flr") { a -> one(num(a, 0) and 0xFFFF.inv()) }
        // Ceiling as the negated floor of the negation: 1.5 negates to -1.5, floors to -2 and
        // comes back as 2.
        fn("ceil") { a -> one(-(-num(a, 0) and 0xFFFF.inv())) }
        fn("abs") { a -> one(Math.abs(num(a, 0))) }
        // Zero counts as positive, so sgn(0) is 1.
        fn("sgn") { a -> fix(if (num(a, 0) < 0) -1 else 1) }
        // Zero and negative inputs give 0 rather than NaN.
        fn("sqrt") { a -> one(num(a, 0).let { if (it <= 0) 0 else Fix.fromDouble(sqrt(Fix.toDouble(it))) }) }
        // Angles are in turns, and y points down, so sin is mirrored.
        fn("sin") { a -> one(Fix.fromDouble(-sin(Fix.toDouble(num(a, 0)) * 2 * Math.PI))) }
        fn("cos") { a -> one(Fix.fromDouble(cos(Fix.toDouble(num(a, 0)) * 2 * Math.PI))) }
        // dy is negated for the downward y axis, and the result in (-0.5, 0.5] turns is shifted
        // into [0, 1).
        fn("atan2") { a ->
            val t = atan2(-Fix.toDouble(num(a, 1)), Fix.toDouble(num(a, 0))) / (2 * Math.PI)
            one(Fix.fromDouble(if (t < 0) t + 1 else t))
        }
        // A table argument gives one of its elements chosen uniformly, or nil when it is empty.
        // Otherwise the result is a raw number in [0, limit) with fractions included; limit
        // defaults to one, and a non-positive limit gives 0.
        fn("rnd") { a ->
            val t = table(a, 0)
            if (t != null) return@fn one(if (t.length() == 0) null else t.rawgetInt(1 + random.nextInt(t.length())))
            val limit = num(a, 0, Fix.ONE)
            one(if (limit <= 0) 0 else (random.nextLong(limit.toLong())).toInt())
        }
        // Seeding with the same raw value repeats the same sequence.
        fn("srand") { a -> random = Random(num(a, 0)); NONE }
        // The bitwise functions work on raw numbers, fraction bits included.
        fn("band") { a -> one(num(a, 0) and num(a, 1)) }
        fn("bor") { a -> one(num(a, 0) or num(a, 1)) }
        fn("bxor") { a -> one(num(a, 0) xor num(a, 1)) }
        fn("bnot") { a -> one(num(a, 0).inv()) }
        fn("shl") { a -> one(Fix.shl(num(a, 0), num(a, 1))) }
        fn("shr") { a -> one(Fix.shr(num(a, 0), num(a, 1))) }
        fn("lshr") { a -> one(Fix.lshr(num(a, 0), num(a, 1))) }
        fn("rotl") { a -> one(Fix.rotl(num(a, 0), num(a, 1))) }
        fn("rotr") { a -> one(Fix.rotr(num(a, 0), num(a, 1))) }
    }

    private fun installMemory() {
        // An optional second argument asks for that many consecutive bytes, returned as separate
        // results.
        fn("peek") { a -> (0 until int(a, 1, 1)).map { Fix.fromInt(ram.get(int(a, 0) + it)) } }
        // Reads are signed 16-bit values, taken every two bytes.
        fn("peek2") { a -> (0 until int(a, 1, 1)).map { Fix.fromInt(ram.signed2(int(a, 0) + it * 2)) } }
        // Four-byte values come back raw, without the Fix.fromInt wrapping that peek and peek2
        // apply.
        fn("peek4") { a -> (0 until int(a, 1, 1)).map { ram.peek4(int(a, 0) + it * 4) } }
        // Each value after the address goes to the next byte, or the next two or four bytes for
        // poke2 and poke4, and every write passes through poke so writes to cart data are noticed.
        // poke4 stores raw numbers; the others store whole parts.
        fn("poke") { a -> for (i in 1 until a.size) poke(int(a, 0) + i - 1) { ram.set(it, int(a, i)) }; NONE }
        fn("poke2") { a -> for (i in 1 until a.size) poke(int(a, 0) + (i - 1) * 2) { ram.poke2(it, int(a, i)) }; NONE }
        fn("poke4") { a -> for (i in 1 until a.size) poke(int(a, 0) + (i - 1) * 4) { ram.poke4(it, num(a, i)) }; NONE }
        fn("memcpy") { a ->
            val dst = int(a, 0)
            val src = int(a, 1)
            // Every source byte is read before any write, so an overlapping copy still uses the
            // original contents.
            val bytes = (0 until int(a, 2)).map { ram.get(src + it) }
            bytes.forEachIndexed { i, b -> poke(dst + i) { ram.set(it, b) } }
            NONE
        }
        // Each byte passes through poke, so filling the cart data area marks it dirty.
        fn("memset") { a -> for (i in 0 until int(a, 2)) poke(int(a, 0) + i) { ram.set(it, int(a, 1)) }; NONE }
        // Copies bytes from the cart ROM into RAM and skips source offsets outside 0 until
        // CART_ROM; with no length argument, CART_ROM bytes are copied.
        fn("reload") { a ->
            val dst = int(a, 0)
            val src = int(a, 1)
            val len = if (a.size > 2) int(a, 2) else CART_ROM
            for (i in 0 until len) if (src + i in 0 until CART_ROM) ram.set(dst + i, console.cart.rom[src + i].toInt())
            NONE
        }
        fn("cstore") { NONE }
    }

    /** A write into the cart data area marks it to be saved. */
    private inline fun poke(addr: Int, write: (Int) -> Unit) {
        write(addr)
        if (addr in Addr.CART_DATA until Addr.CART_DATA + 256) console.cartDataDirty = true
    }

    private fun installGraphics() {
        fn("cls") { a -> gfx.cls(int(a, 0)); NONE }
        fn("pset") { a -> gfx.pset(int(a, 0), int(a, 1), color(a, 2)); NONE }
        // Takes world coordinates, so the camera offset is removed here; Graphics.pget itself
        // reads screen coordinates.
        fn("pget") { a -> fix(gfx.pget(int(a, 0) - ram.signed2(Addr.CAMERA_X), int(a, 1) - ram.signed2(Addr.CAMERA_Y))) }
        fn("sget") { a -> fix(gfx.sget(int(a, 0), int(a, 1))) }
        fn("sset") { a -> gfx.sset(int(a, 0), int(a, 1), color(a, 2)); NONE }
        // The sprite number is masked to 0..255. With a bit number the result is that flag as a
        // boolean, for example flags 5 and bit 2 give (5 shr 2) and 1 = 1, which is true; without
        // one it is the whole flag byte.
        fn("fget") { a ->
            val flags = ram.get(Addr.FLAGS + (int(a, 0) and 0xFF))
            if (a.size > 1) one(flags shr int(a, 1) and 1 != 0) else fix(flags)
        }
        // Three arguments set or clear a single bit; two replace the whole flag byte.
        fn("fset") { a ->
            val at = Addr.FLAGS + (int(a, 0) and 0xFF)
            if (a.size > 2) {
                val bit = 1 shl int(a, 1)
                ram.set(at, if (bool(a, 2)) ram.get(at) or bit else ram.get(at) and bit.inv())
            } else {
                ram.set(at, int(a, 1))
            }
            NONE
        }
        fn("line") { a -> gfx.line(int(a, 0), int(a, 1), int(a, 2), int(a, 3), color(a, 4)); NONE }
        fn("rect") { a -> gfx.rect(int(a, 0), int(a, 1), int(a, 2), int(a, 3), color(a, 4), false); NONE }
        fn("rectfill") { a -> gfx.rect(int(a, 0), int(a, 1), int(a, 2), int(a, 3), color(a, 4), true); NONE }
        // The radius defaults to 4.
        fn("circ") { a -> gfx.circ(int(a, 0), int(a, 1), int(a, 2, 4), color(a, 3), false); NONE }
        fn("circfill") { a -> gfx.circ(int(a, 0), int(a, 1), int(a, 2, 4), color(a, 3), true); NONE }
        fn("oval") { a -> gfx.oval(int(a, 0), int(a, 1), int(a, 2), int(a, 3), color(a, 4), false); NONE }
        fn("ovalfill") { a -> gfx.oval(int(a, 0), int(a, 1), int(a, 2), int(a, 3), color(a, 4), true); NONE }
        // Width and height count in sprites, default to Fix.ONE and become doubles, so fractional
        // sizes draw part of a sprite.
        fn("spr") { a ->
            gfx.spr(int(a, 0), int(a, 1), int(a, 2), Fix.toDouble(num(a, 3, Fix.ONE)), Fix.toDouble(num(a, 4, Fix.ONE)), bool(a, 5), bool(a, 6))
            NONE
        }
        // The destination size defaults to the source size.
        fn("sspr") { a ->
            gfx.sspr(int(a, 0), int(a, 1), int(a, 2), int(a, 3), int(a, 4), int(a, 5), int(a, 6, int(a, 2)), int(a, 7, int(a, 3)), bool(a, 8), bool(a, 9))
            NONE
        }
        fn("tline") { a ->
            fun d(i: Int, default: Int) = Fix.toDouble(num(a, i, default))
            // Map position and step are doubles in tiles, and the x step defaults to one eighth,
            // one sprite pixel for each screen pixel.
            gfx.tline(int(a, 0), int(a, 1), int(a, 2), int(a, 3), d(4, 0), d(5, 0), d(6, Fix.ONE / 8), d(7, 0), int(a, 8))
            NONE
        }
        fn("mget") { a -> fix(gfx.mget(int(a, 0), int(a, 1))) }
        fn("mset") { a -> gfx.mset(int(a, 0), int(a, 1), int(a, 2)); NONE }
        // By default the map region is 128 by 32 tiles.
        fn("map") { a -> gfx.map(int(a, 0), int(a, 1), int(a, 2), int(a, 3), int(a, 4, 128), int(a, 5, 32), int(a, 6)); NONE }
        // With no arguments or a nil first one, both palettes return to identity and the draw
        // palette keeps each colour's transparency bit. Otherwise one entry is remapped, in the
        // screen palette when the third argument is 1 and in the draw palette otherwise, again
        // keeping bit 4.
        fn("pal") { a ->
            if (a.isEmpty() || a[0] == null) {
                for (c in 0 until 16) {
                    ram.set(Addr.DRAW_PAL + c, c or (ram.get(Addr.DRAW_PAL + c) and 0x10))
                    ram.set(Addr.SCREEN_PAL + c, c)
                }
            } else {
                val base = if (int(a, 2) == 1) Addr.SCREEN_PAL else Addr.DRAW_PAL
                val at = base + (int(a, 0) and 15)
                ram.set(at, (int(a, 1) and 15) or (ram.get(at) and 0x10))
            }
            NONE
        }
        // No arguments leave only colour 0 transparent; otherwise the given colour's bit 4 follows
        // the second argument. In both cases the low nibble, the colour mapping, is kept.
        fn("palt") { a ->
            if (a.isEmpty()) {
                for (c in 0 until 16) ram.set(Addr.DRAW_PAL + c, ram.get(Addr.DRAW_PAL + c) and 15 or (if (c == 0) 0x10 else 0))
            } else {
                val at = Addr.DRAW_PAL + (int(a, 0) and 15)
                ram.set(at, ram.get(at) and 15 or (if (bool(a, 1)) 0x10 else 0))
            }
            NONE
        }
        // The old pen is read before the new one (default 6) is set, and the old one is returned.
        fn("color") { a -> fix(ram.get(Addr.PEN).also { gfx.color(int(a, 0, 6)) } and 15) }
        fn("camera") { a -> gfx.camera(int(a, 0), int(a, 1)); NONE }
        // No arguments reset the clip to the whole 128 by 128 screen.
        fn("clip") { a -> if (a.isEmpty()) gfx.clip(0, 0, 128, 128) else gfx.clip(int(a, 0), int(a, 1), int(a, 2), int(a, 3)); NONE }
        fn("cursor") { a ->
            ram.set(Addr.CURSOR_X, int(a, 0))
            ram.set(Addr.CURSOR_Y, int(a, 1))
            // The pen changes only when a colour is given.
            if (a.size > 2) color(a, 2)
            NONE
        }
        fn("fillp") { a -> ram.poke2(Addr.FILL_PATTERN, int(a, 0)); NONE }
        // No arguments print the empty string, not the nil text. Three or more print at the given
        // x and y, fewer at the cursor, and the printer's returned number comes back as a Lua
        // number.
        fn("print") { a ->
            val text = Interpreter.tostr(a.getOrNull(0)).let { if (a.isEmpty()) "" else it }
            when {
                a.size >= 3 -> fix(console.printer.printNow(text, int(a, 1), int(a, 2), color(a, 3)))
                else -> fix(console.printer.printAtCursor(text, color(a, 1)))
            }
        }
    }

    private fun installSystem() {
        // With no arguments the result is the whole button mask; otherwise the state of one button
        // for the second argument, which defaults to 0.
        fn("btn") { a -> if (a.isEmpty()) fix(console.input.mask(console.fps, false)) else one(console.input.btn(int(a, 0), int(a, 1))) }
        fn("btnp") { a -> if (a.isEmpty()) fix(console.input.mask(console.fps, true)) else one(console.input.btnp(int(a, 0), int(a, 1), console.fps)) }
        // The channel defaults to -1, any free one, and the length to all 32 notes.
        fn("sfx") { a -> console.audio.sfx(int(a, 0), int(a, 1, -1), int(a, 2), int(a, 3, 32)); NONE }
        fn("time") { one(console.timeBits) }
        // Copied after time is registered, so t holds the same function object, and later
        // reassigning time leaves t as it was.
        interp.globals.rawset("t", interp.globals.rawget("time"))
        fn("flip") { console.waitFrame(); NONE }
        fn("__fc_fps") { a -> console.fps = int(a, 0, 30); NONE }
        fn("__fc_draw") { a -> console.runDraw(a.getOrNull(0)); NONE }
        fn("__fc_flip") { console.waitFrame(); NONE }
        // A second call raises. Saved values fill up to 64 four-byte slots, extras are ignored,
        // and the result says whether saved data existed.
        fn("cartdata") { a ->
            if (console.cartDataId != null) throw LuaError("cartdata() can only be called once")
            val id = Interpreter.tostr(a.getOrNull(0))
            console.cartDataId = id
            val saved = console.host.loadCartData(id)
            saved?.forEachIndexed { i, v -> if (i < 64) ram.poke4(Addr.CART_DATA + i * 4, v) }
            one(saved != null)
        }
        // Indexes outside 0..63 read as 0, and dset ignores them.
        fn("dget") { a -> one(int(a, 0).let { if (it in 0..63) ram.peek4(Addr.CART_DATA + it * 4) else 0 }) }
        fn("dset") { a ->
            val i = int(a, 0)
            if (i in 0..63) poke(Addr.CART_DATA + i * 4) { ram.poke4(it, num(a, 1)) }
            NONE
        }
        fn("menuitem") { a ->
            val slot = PauseMenu.index(num(a, 0))
            if (slot in 0..4) {
                val callback = a.getOrNull(2) as? LuaFunction
                console.menu.items[slot] = if (a.getOrNull(1) != null && callback != null) PauseMenu.Item(PauseMenu.label(a[1]), callback) else null
            }
            NONE
        }
        fn("run") { a -> console.requestRestart(a.getOrNull(0) as? String) }
        fn("stop") { a -> console.requestStop(a.getOrNull(0)?.let(Interpreter::tostr)) }
        fn("load") { a -> console.requestLoad(Interpreter.tostr(a.getOrNull(0)), a.getOrNull(1) as? String, a.getOrNull(2) as? String) }
        fn("printh") { a -> console.host.log(Interpreter.tostr(a.getOrNull(0))); NONE }
        fn("stat") { a -> one(stat(int(a, 0))) }
    }

    /**
     * Unknown numbers give 0. Ranges index into arrays: stat(46 + k) reports channel k, and 80..85
     * and 90..95 pick entries of Clock's UTC and local arrays in order, so stat(82) is utc()[2].
     */
    private fun stat(n: Int): Any? = when (n) {
        1 -> Fix.fromDouble(console.cpuLoad())
        6 -> console.runParam
        7, 8 -> Fix.fromInt(console.fps)
        30 -> console.input.hasKey()
        31 -> console.input.nextKey()?.toString() ?: ""
        32 -> Fix.fromInt(console.input.pointerX)
        33 -> Fix.fromInt(console.input.pointerY)
        34 -> Fix.fromInt(console.input.pointerButtons)
        36 -> Fix.fromInt(console.input.wheelThisFrame)
        in 46..49 -> Fix.fromInt(console.audio.playing(n - 46))
        in 80..85 -> Fix.fromInt(Clock.utc()[n - 80])
        in 90..95 -> Fix.fromInt(Clock.local(console.host.utcOffsetSeconds())[n - 90])
        100 -> console.breadcrumbLabel
        else -> 0
    }

    private companion object {
        /**
         * Bounds the ROM offsets reload may read and is its default length.
         */
        const val CART_ROM = 0x4300
    }
}
