package com.bririria.kiko.lua

/**
 * A runtime error carrying the **bare** message plus the source [line] where it
 * was raised. A string message gets a `line N: ` prefix; [bareMessage] keeps the
 * original value. Subclasses [LuaError] so ordinary handling works uniformly.
 */
internal class LocatedError(
    message: Any?,
    val line: Int,
    cause: LuaError?,
) : LuaError(if (message is String) "line $line: $message" else message, cause) {
    val bareMessage: Any? = message
}
