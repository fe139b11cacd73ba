/*
 * Runs a parsed function body in a fresh Frame, limits call depth and adds one trace line as an
 * error passes out.
 */
package com.bririria.kiko.lua

/** A Lua function value: a [FunctionProto] with the cells it captured. */
class Closure internal constructor(
    internal val proto: FunctionProto,
    internal val upvals: Array<Cell>,
) : LuaFunction() {
    override val name: String get() = proto.name

    override suspend fun call(interp: Interpreter, args: List<Any?>): List<Any?> {
        if (interp.depth >= Interpreter.MAX_DEPTH) throw LuaError("stack overflow")
        interp.depth++
        try {
            val params = proto.params
            // Extra arguments are kept only for vararg functions. Missing arguments read as nil.
            val varargs = if (proto.isVararg && args.size > params.size) ArrayList(args.subList(params.size, args.size)) else NONE
            val f = Frame(interp, arrayOfNulls(proto.numSlots), varargs, upvals)
            for (i in params.indices) {
                val v = args.getOrNull(i)
                // A captured parameter starts in a Cell, so inner closures share it with this
                // frame.
                f.slots[params[i].slot] = if (params[i].captured) Cell(v) else v
            }
            // A goto that reaches here was resolved by no block of the body. Break or falling off
            // the end returns no values.
            return when (val signal = proto.body.exec(f)) {
                is ReturnSignal -> signal.values
                is GotoSignal -> throw LuaError("no visible label '${signal.label}' for goto")
                else -> NONE
            }
        } catch (e: LuaError) {
            // Each frame adds one trace line until MAX_TRACE lines are reached.
            if (e.trace.size < MAX_TRACE) e.trace += "function '$name' (line ${proto.line})"
            throw e
        } finally {
            // Runs on return and on error alike, so depth always comes back down.
            interp.depth--
        }
    }
}
