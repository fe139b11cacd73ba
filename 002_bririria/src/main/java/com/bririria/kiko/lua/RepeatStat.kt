/*
 * Executes a repeat-until loop: the body runs first, then the condition, and a truthy condition
 * ends the loop.
 */
package com.bririria.kiko.lua

class RepeatStat(line: Int, val block: Block, val cond: Expr) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        while (true) {
            f.interp.backEdge()
            when (val sig = block.exec(f)) {
                null -> {
                    val c = cond.eval(f)
                    // Lua truthiness: only nil and false are false.
                    if (c != null && c != false) return null
                }
                // Break is consumed here; any other signal, such as a ReturnSignal, propagates
                // upward.
                BreakSignal -> return null
                else -> return sig
            }
        }
    }
}
