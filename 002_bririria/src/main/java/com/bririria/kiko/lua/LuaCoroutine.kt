package com.bririria.kiko.lua

import kotlin.coroutines.Continuation

/**
 * A Lua coroutine (`coroutine` library), backed by a suspendable body whose
 * continuation and its resumer's continuation are retained between resumes.
 */
class LuaCoroutine(val fn: LuaFunction) {
    /** Lua status string; starts as `"suspended"`. */
    var status = "suspended"
    /** True once the body has started. */
    internal var started = false
    /** Nesting depth of this coroutine. */
    internal var depth = 0
    /** Where a yield returns control. */
    internal var resumer: kotlin.coroutines.Continuation<List<Any?>>? = null
    /** The suspended body; where the NEXT resume picks up. */
    internal var body: kotlin.coroutines.Continuation<List<Any?>>? = null

    /**
     * It prints as Lua's type name for coroutines, with no identity part.
     */
    override fun toString() = "thread"
}
