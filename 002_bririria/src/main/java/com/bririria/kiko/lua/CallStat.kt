/*
 * Runs the call only for its effects, then lets the block continue.
 */
package com.bririria.kiko.lua

/** A call used as a statement; its results are dropped. */
class CallStat(line: Int, val call: Expr) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        call.evalMulti(f)
        return null
    }
}
