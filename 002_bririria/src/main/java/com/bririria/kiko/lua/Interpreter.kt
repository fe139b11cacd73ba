package com.bririria.kiko.lua

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

// the interpreter. every operation is suspend, so a Lua call stack can be
// paused as a whole: yield is `suspendCoroutine` — it captures the real
// continuation, the Lua call stack included, and returns control to whoever
// resumed it. resume and yield hand their continuations to the Scheduler
// instead of resuming them inline.

class Interpreter {
    val globals = LuaTable()
    val scheduler = Scheduler()

    // memory read by the %, @ and $ sigils; null when none is installed
    var memory: LuaMemory? = null

    var depth = 0
    var current: LuaCoroutine? = null
        private set

    // kill switch: checked at every back-edge
    @Volatile var abortRequested = false

    var frameHook: (suspend () -> Unit)? = null

    // back-edge sampling counter: only every 1024th back-edge consults the frame hook
    private var backEdges = 0

    // heap metering: allocations charge their size estimate to a coarse byte
    // counter; crossing the budget calls the host hook
    var memoryHook: (() -> Unit)? = null
    private var allocated = 0L

    suspend fun backEdge() {
        if (abortRequested) throw LuaAbort()
        // The hook runs only when the low ten bits of the incremented counter are zero, which is
        // every 1024th back-edge. After charge sets the counter to -1, the next increment gives 0,
        // so the hook runs on the very next back-edge.
        if ((++backEdges and 0x3FF) != 0) return
        frameHook?.invoke()
    }

    // charges an estimated heap allocation
    fun charge(bytes: Long) {
        allocated += bytes
        if (allocated >= ALLOCATION_BUDGET) {
            // The counter is reset to zero, not reduced by the budget, so any overshoot is
            // discarded.
            allocated = 0
            memoryHook?.invoke()
            // makes the next back-edge consult the frame hook
            backEdges = -1
        }
    }

    // strings are charged 32 bytes of object overhead plus two bytes per char
    fun chargeString(length: Int) = charge(32L + length * 2L)

    fun load(source: String, name: String = "main"): Closure =
        Closure(Parser(source, name).parseChunk(), emptyArray())

    fun register(name: String, body: suspend (List<Any?>) -> List<Any?>) {
        globals.rawset(name, NativeFunction(name, body))
    }

    // indexing and calling follow the metamethod chains, up to MAX_META_CHAIN links
    suspend fun index(obj: Any?, key: Any?, source: Expr? = null): Any? {
        var t = obj
        repeat(MAX_META_CHAIN) {
            if (t is LuaTable) {
                t.rawget(key)?.let { return it }
                // A missing key on a table without __index yields nil rather than an error.
                val handler = t.metatable?.rawget("__index") ?: return null
                if (handler is LuaFunction) return handler.call(this, listOf(t, key)).firstOrNull()
                t = handler
                return@repeat
            }
            if (t is String) {
                // Only keys with a zero fractional part index a string. The integer part sits
                // above bit 16, so a key of 0x30000 gives i = 3 and the third char. Fractional or
                // out-of-range keys give nil.
                if (key is Int && (key and 0xFFFF) == 0) {
                    val i = key shr 16
                    return if (i in 1..t.length) t[i - 1].toString() else null
                }
                return null
            }
            throw LuaError("attempt to index a ${typeName(t)} value${describe(source)}")
        }
        throw LuaError("'__index' chain too long; possible loop")
    }

    suspend fun setIndex(obj: Any?, key: Any?, value: Any?, source: Expr? = null) {
        var t = obj
        repeat(MAX_META_CHAIN) {
            if (t !is LuaTable) throw LuaError("attempt to index a ${typeName(t)} value${describe(source)}")
            val mt = t.metatable
            // A key that already holds a non-nil value is written raw, bypassing __newindex, as is
            // any table with no metatable.
            if (mt == null || t.rawget(key) != null) {
                t.rawset(key, value)
                return
            }
            val handler = mt.rawget("__newindex")
            if (handler == null) {
                t.rawset(key, value)
                return
            }
            if (handler is LuaFunction) {
                handler.call(this, listOf(t, key, value))
                return
            }
            t = handler
            return@repeat
        }
        throw LuaError("'__newindex' chain too long; possible loop")
    }

    suspend fun call(fn: Any?, args: List<Any?>, source: Expr? = null, what: String? = null): List<Any?> {
        if (fn is LuaFunction) return fn.call(this, args)
        var callee = fn
        var argv = args
        var steps = 0
        while (steps++ < MAX_META_CHAIN) {
            // Each __call link prepends the current callee to the arguments. With t's __call = h,
            // call(t, [a]) becomes h(t, a).
            val handler = (callee as? LuaTable)?.metatable?.rawget("__call") ?: break
            backEdge() // back-edge check per __call link
            // A fresh list is built at each step, so the caller's args list is never modified.
            argv = ArrayList<Any?>(argv.size + 1).apply {
                add(callee)
                addAll(argv)
            }
            if (handler is LuaFunction) return handler.call(this, argv)
            callee = handler
        }
        // This tells an exhausted chain apart from a value that simply has no __call.
        if (callee is LuaTable && callee.metatable?.rawget("__call") != null) {
            throw LuaError("'__call' chain too long; possible loop")
        }
        val name = what?.let { " ($it)" } ?: describe(source)
        throw LuaError("attempt to call a ${typeName(callee)} value$name")
    }

    private fun describe(source: Expr?): String = source?.describe()?.let { " ($it)" } ?: ""

    // coercions
    fun toNumber(v: Any?): Int? = when (v) {
        is Int -> v
        is String -> Fix.parse(v.trim())
        else -> null
    }

    fun forNumber(v: Any?, what: String): Int =
        toNumber(v) ?: throw LuaError("'for' $what value must be a number")

    // metamethod lookup: first operand's metatable, then the second's
    private fun metamethod(a: Any?, b: Any?, event: String): Any? {
        (a as? LuaTable)?.metatable?.rawget(event)?.let { return it }
        (b as? LuaTable)?.metatable?.let { return it.rawget(event) }
        return null
    }

    suspend fun binary(
        op: T,
        x: Any?,
        y: Any?,
        a: Expr? = null,
        b: Expr? = null,
    ): Any? {
        when (op) {
            T.EQ -> return equals(x, y)
            T.NE -> return !equals(x, y)
            T.LT -> return lessThan(x, y)
            T.LE -> return lessEqual(x, y)
            // > and >= reuse < and <= with the operands swapped, so __lt and __le see them
            // reversed.
            T.GT -> return lessThan(y, x)
            T.GE -> return lessEqual(y, x)
            T.CONCAT -> return concat(x, y, a, b)
            else -> {}
        }
        val nx = toNumber(x)
        val ny = toNumber(y)
        // Both operands coerce from strings, so "1" + 2 is arithmetic and no __add is consulted.
        if (nx != null && ny != null) return arith(op, nx, ny)
        val event = ARITH_EVENTS[op] ?: throw LuaError("unsupported operator")
        metamethod(x, y, event)?.let { return call(it, listOf(x, y)).firstOrNull() }
        // The right operand is blamed when the left one coerced to a number. Otherwise the left
        // one is blamed.
        val (culprit, source) = if (nx != null) y to b else x to a
        val verb = if (op in BITWISE) "perform bitwise operation on" else "perform arithmetic on"
        throw LuaError("attempt to $verb a ${typeName(culprit)} value${describe(source)}")
    }

    fun arith(op: T, x: Int, y: Int): Int = when (op) {
        T.PLUS -> x + y
        T.MINUS -> x - y
        T.STAR -> Fix.mul(x, y)
        T.SLASH -> Fix.div(x, y)
        T.PERCENT -> Fix.mod(x, y)
        T.BACKSLASH -> Fix.idiv(x, y)
        T.CARET -> Fix.pow(x, y)
        T.AMP -> x and y
        T.PIPE -> x or y
        T.XOR, T.TILDE -> x xor y
        T.SHL -> Fix.shl(x, y)
        T.SHR -> Fix.shr(x, y)
        T.LSHR -> Fix.lshr(x, y)
        T.ROTL -> Fix.rotl(x, y)
        T.ROTR -> Fix.rotr(x, y)
        else -> throw LuaError("unsupported operator")
    }

    // unary operator dispatch: the memory-bridge sigils (%a @a $a) are handled
    // before the numeric tests. for the normal operators the numeric test runs
    // first (string operands coerce, just like binary arithmetic), and
    // metamethods are the fallback for anything non-numeric
    suspend fun unary(op: T, x: Any?, source: Expr? = null): Any? {
        when (op) {
            T.PERCENT, T.AT, T.DOLLAR -> {
                // memory bridge: fixed-point address in, fixed-point value out
                val addr = Fix.toInt(toNumber(x) ?: 0)
                val mem = memory ?: return 0
                return when (op) {
                    // The one- and two-byte reads are widened to fixed point. The four-byte read
                    // is returned as stored.
                    T.PERCENT -> Fix.fromInt(mem.peek2(addr))
                    T.AT -> Fix.fromInt(mem.peek(addr))
                    else -> mem.peek4(addr)
                }
            }
            T.HASH -> return length(x, source)
            else -> {}
        }
        val n = toNumber(x)
        // Numbers and numeric strings are negated, or bit-inverted for ~, directly. Only
        // non-numeric operands reach metamethods.
        if (n != null) return if (op == T.MINUS) -n else n.inv()
        metamethod(x, null, if (op == T.MINUS) "__unm" else "__bnot")
            ?.let { return call(it, listOf(x, x)).firstOrNull() }
        val verb = if (op == T.TILDE) "perform bitwise operation on" else "perform arithmetic on"
        throw LuaError("attempt to $verb a ${typeName(x)} value${describe(source)}")
    }

    // # — strings measured by length, tables by length() or __len
    suspend fun length(x: Any?, source: Expr? = null): Any? {
        // The length is in chars, returned as a fixed-point number.
        if (x is String) return Fix.fromInt(x.length)
        if (x is LuaTable) {
            x.metatable?.rawget("__len")?.let { return call(it, listOf(x)).firstOrNull() }
            return Fix.fromInt(x.length())
        }
        throw LuaError("attempt to get length of a ${typeName(x)} value${describe(source)}")
    }

    suspend fun equals(x: Any?, y: Any?): Boolean {
        if (x == y) return true
        // __eq only between two tables (primitives returned above)
        if (x is LuaTable && y is LuaTable) {
            // Two distinct tables are equal only if an __eq handler returns a truthy value.
            val handler = metamethod(x, y, "__eq") ?: return false
            return truthy(call(handler, listOf(x, y)).firstOrNull())
        }
        return false
    }

    suspend fun lessThan(x: Any?, y: Any?): Boolean {
        if (x is Int && y is Int) return x < y
        // Strings compare lexicographically by UTF-16 char values.
        if (x is String && y is String) return x < y
        val handler = metamethod(x, y, "__lt") ?: throw compareError(x, y)
        return truthy(call(handler, listOf(x, y)).firstOrNull())
    }

    suspend fun lessEqual(x: Any?, y: Any?): Boolean {
        if (x is Int && y is Int) return x <= y
        if (x is String && y is String) return x <= y
        metamethod(x, y, "__le")?.let { return truthy(call(it, listOf(x, y)).firstOrNull()) }
        // the legacy 5.1 rule: a <= b iff not (b < a), when only __lt exists
        val lt = metamethod(x, y, "__lt") ?: throw compareError(x, y)
        // With only __lt available, a <= b is answered as not (b < a), so the operands are
        // swapped.
        return !truthy(call(lt, listOf(y, x)).firstOrNull())
    }

    private fun compareError(x: Any?, y: Any?): LuaError {
        val tx = typeName(x)
        val ty = typeName(y)
        return LuaError(
            if (tx == ty) "attempt to compare two $tx values"
            else "attempt to compare $tx with $ty",
        )
    }

    suspend fun concat(x: Any?, y: Any?, a: Expr? = null, b: Expr? = null): Any? {
        if ((x is String || x is Int) && (y is String || y is Int)) {
            val sx = tostr(x)
            val sy = tostr(y)
            // The sum is taken as Long, so two long strings cannot overflow Int and slip past the
            // cap. The check comes before charging and before the string is built.
            if (sx.length + sy.length.toLong() > MAX_STRING) throw LuaError("out of memory")
            chargeString(sx.length + sy.length)
            return sx + sy
        }
        metamethod(x, y, "__concat")?.let { return call(it, listOf(x, y)).firstOrNull() }
        val (culprit, source) = if (x is String || x is Int) y to b else x to a
        throw LuaError("attempt to concatenate a ${typeName(culprit)} value${describe(source)}")
    }

    suspend fun resume(co: LuaCoroutine, args: List<Any?>): List<Any?> {
        // Only a suspended coroutine can be resumed. The other cases report false with a message
        // instead of throwing.
        if (co.status == "dead") return listOf(false, "cannot resume dead coroutine")
        if (co.status != "suspended") return listOf(false, "cannot resume non-suspended coroutine")
        // The caller's coroutine and depth are saved so that they can be restored once this
        // coroutine yields or ends.
        val previous = current
        val callerDepth = depth
        previous?.status = "normal"
        co.status = "running"
        current = co
        depth = co.depth // frame depth is per-coroutine
        // Suspends the resumer until finish or yieldValues posts its continuation back through the
        // scheduler with the results.
        val results = suspendCoroutine<List<Any?>> { k ->
            co.resumer = k
            if (!co.started) {
                co.started = true
                // first resume: run the coroutine's function, reporting its outcome to finish
                scheduler.post {
                    suspend { call(co.fn, args) }
                        .startCoroutine(Continuation(EmptyCoroutineContext) { finish(co, it) })
                }
            } else {
                // A started coroutine only becomes suspended again through yieldValues, which
                // stores body. It is cleared so that a body is never continued twice.
                val body = co.body!!
                co.body = null
                // continue the paused body through the scheduler
                scheduler.post { body.resume(args) }
            }
        }
        // The coroutine's depth is saved for its next resume, and the caller's depth, current and
        // status are restored, whether it yielded or finished.
        co.depth = depth
        depth = callerDepth
        current = previous
        previous?.status = "running"
        return results
    }

    // a coroutine body reached its end or errored — hand the outcome to whoever resumed
    internal fun finish(co: LuaCoroutine, result: Result<List<Any?>>) {
        // A LuaError reaches the resumer as (false, message). Any other throwable, a LuaAbort
        // included, is rethrown in the resumer. Success is prefixed with true.
        co.status = "dead"
        val resumer = co.resumer!!
        co.resumer = null
        result.exceptionOrNull()?.let { error ->
            if (error is LuaError) scheduler.post { resumer.resume(listOf(false, error.luaMessage)) }
            else scheduler.post { resumer.resumeWithException(error) }
            return
        }
        scheduler.post { resumer.resume(listOf(true) + result.getOrThrow()) }
    }

    suspend fun yieldValues(values: List<Any?>): List<Any?> {
        val co = current ?: throw LuaError("attempt to yield from outside a coroutine")
        // The status is set before suspending so that a later resume passes the "suspended" check.
        co.status = "suspended"
        return suspendCoroutine { k ->
            co.body = k // the paused body; resume continues exactly here
            // resume stores the resumer before the body runs, so it is present while the body
            // executes. It is cleared so that only one outcome is delivered to it.
            val resumer = co.resumer!!
            co.resumer = null
            // the resumer is continued through the scheduler, not inline, with true before the
            // yielded values as when the body finishes
            scheduler.post { resumer.resume(listOf(true) + values) }
        }
    }

    companion object {
        // cap on the length of a concatenated string
        const val MAX_STRING = 2_097_152

        // nested call depth limit
        const val MAX_DEPTH = 50_000

        // back-edge sampling: only every this many back-edges consult the frame hook
        private const val BACK_EDGE_SAMPLE = 1024

        // chain bound for __index/__newindex/__call delegation
        private const val MAX_META_CHAIN = 100

        // estimated bytes allocated between calls of the memory hook
        const val ALLOCATION_BUDGET = 8_388_608L

        // estimated per-object overhead in bytes
        const val OBJECT_BYTES = 32L

        // metamethod events of the arithmetic and bitwise binary operators
        private val ARITH_EVENTS = mapOf(
            T.PLUS to "__add", T.MINUS to "__sub", T.STAR to "__mul",
            T.SLASH to "__div", T.PERCENT to "__mod", T.CARET to "__pow",
            T.BACKSLASH to "__idiv", T.AMP to "__band", T.PIPE to "__bor",
            T.XOR to "__bxor", T.TILDE to "__bxor", T.SHL to "__shl",
            T.SHR to "__shr", T.LSHR to "__lshr", T.ROTL to "__rotl", T.ROTR to "__rotr",
        )

        private val BITWISE = setOf(
            T.AMP, T.PIPE, T.XOR, T.TILDE, T.SHL, T.SHR, T.LSHR, T.ROTL, T.ROTR,
        )

        /**
         * Only nil and false are falsy; 0 and "" are truthy.
         */
        fun truthy(v: Any?): Boolean = v != null && v != false

        fun typeName(v: Any?): String = when (v) {
            null -> "nil"
            is Boolean -> "boolean"
            is Int -> "number"
            is String -> "string"
            is LuaTable -> "table"
            is LuaFunction -> "function"
            is LuaCoroutine -> "thread"
            else -> "userdata"
        }

        fun tostr(v: Any?): String = when (v) {
            null -> "[nil]"
            is Boolean -> if (v) "true" else "false"
            is Int -> Fix.toStr(v)
            is String -> v
            is LuaTable -> "[table]"
            is LuaFunction -> "[function]"
            is LuaCoroutine -> "[thread]"
            else -> v.toString()
        }
    }
}
