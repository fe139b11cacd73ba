package com.bririria.kiko.lua

/** A Lua closure or native function. */
abstract class LuaFunction {
    /**
     * Arguments and results are positional lists, so multiple returns need no wrapper.
     */
    abstract suspend fun call(interp: Interpreter, args: List<Any?>): List<Any?>

    /** Display name of the function. */
    abstract val name: String

    override fun toString() = "function"
}
