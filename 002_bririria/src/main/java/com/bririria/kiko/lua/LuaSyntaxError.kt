/*
 * A parse error that carries its source line, with the message prefixed as `syntax error line N:
 * `.
 */
package com.bririria.kiko.lua

class LuaSyntaxError(message: String, val line: Int) : Exception("syntax error line $line: $message")
