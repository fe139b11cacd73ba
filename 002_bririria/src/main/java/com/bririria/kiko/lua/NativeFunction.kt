package com.bririria.kiko.lua

/**
 * A native callback. [body] receives the evaluated arguments and returns a list of
 * results (use `listOf(result)` for the common single-value case, or `emptyList()`).
 *
 * Because the whole engine is suspend-based, [body] may call suspend functions
 * directly.
 */
class NativeFunction(
    override val name: String,
    private val body: suspend (List<Any?>) -> List<Any?>
) : LuaFunction() {
    /**
     * The evaluated arguments, receiver included for method calls, reach body directly; interp is
     * not passed.
     */
    override suspend fun call(interp: Interpreter, args: List<Any?>): List<Any?> = body(args)
}
