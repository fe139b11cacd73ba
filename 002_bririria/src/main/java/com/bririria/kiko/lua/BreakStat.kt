/*
 * break travels as a returned signal value through blocks, not as an exception.
 */
package com.bririria.kiko.lua

class BreakStat(line: Int) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = BreakSignal
}

/** Returned by `break`; the innermost loop ends on it. */
object BreakSignal
