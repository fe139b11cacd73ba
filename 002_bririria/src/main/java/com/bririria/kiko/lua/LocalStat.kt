/*
 * Runs a `local` declaration by evaluating the initializers and storing each value in its
 * variable's frame slot, wrapping captured variables in a new Cell.
 */
package com.bririria.kiko.lua

/** `local var, var = exprs`. */
internal class LocalStat(
    line: Int,
    val vars: Array<LocalVar>,
    val exprs: Array<Expr>,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        if (vars.size == 1 && exprs.size == 1) {
            val value = exprs[0].eval(f)
            set(f, vars[0], value)
            return null
        }
        val values = evalList(f, exprs)
        // Variables past the end of the values list get null through getOrNull.
        for (i in vars.indices) set(f, vars[i], values.getOrNull(i))
        return null
    }

    private fun set(f: Frame, v: LocalVar, value: Any?) {
        f.slots[v.slot] = if (v.captured) Cell(value) else value
    }
}
