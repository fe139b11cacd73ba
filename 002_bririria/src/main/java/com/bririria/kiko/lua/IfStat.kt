/*
 * Runs the block for the first condition that is neither nil nor false, or else the optional else
 * block, and returns that block's signal.
 */
package com.bririria.kiko.lua

class IfStat(
    line: Int,
    val conds: Array<Expr>,
    val blocks: Array<Block>,
    val elseBlock: Block?,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        for (i in conds.indices) {
            val c = conds[i].eval(f)
            if (c != null && c != false) return blocks[i].exec(f)
        }
        return elseBlock?.exec(f)
    }
}
