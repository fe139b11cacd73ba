/*
 * Runs a generic for loop: the expressions are evaluated once into iterator, state and initial
 * control, then each pass calls the iterator with state and control until its first result is nil.
 */
package com.bririria.kiko.lua

class GenForStat(
    line: Int,
    val vars: Array<LocalVar>,
    val exprs: Array<Expr>,
    val block: Block,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        val interp = f.interp
        val init = evalList(f, exprs)
        val iter = init.getOrNull(0)
        val state = init.getOrNull(1)
        var control = init.getOrNull(2)
        while (true) {
            interp.backEdge()
            val args = listOf(state, control)
            val r: List<Any?> = if (iter is LuaFunction) iter.call(interp, args) else interp.call(iter, args)
            val first = r.firstOrNull()
            if (first == null) return null
            control = first
            for (j in vars.indices) {
                val v = vars[j]
                val value = r.getOrNull(j)
                // A new Cell on each pass gives closures made in the body that pass's value.
                f.slots[v.slot] = if (v.captured) Cell(value) else value
            }
            val signal = block.exec(f)
            if (signal != null) {
                // Break ends the loop with null, while other signals propagate.
                return if (signal === BreakSignal) null else signal
            }
        }
    }
}
