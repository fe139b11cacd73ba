/*
 * Loops a block while its condition is neither nil nor false, checking before each pass.
 */
package com.bririria.kiko.lua

internal class WhileStat(line: Int, val cond: Expr, val block: Block) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        while (true) {
            val c = cond.eval(f)
            if (c == null || c == false) return null
            f.interp.backEdge()
            when (val sig = block.exec(f)) {
                null -> {}
                // Break stops only this loop; other signals pass upward unchanged.
                BreakSignal -> return null
                else -> return sig
            }
        }
    }
}
