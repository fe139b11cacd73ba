package com.bririria.kiko.lua

/**
 * A Lua runtime error. [luaMessage] is the Lua error value; [trace] carries the
 * Lua traceback.
 */
open class LuaError(
    val luaMessage: Any?,
    cause: Throwable? = null,
) : Exception(luaMessage?.toString(), cause) {
    /** Lua traceback frames, shared with a [LuaError] cause when there is one. */
    val trace: MutableList<String> = (cause as? LuaError)?.trace ?: mutableListOf()
}
