/*
 * An assignment always returns null, so the enclosing block goes on to its next statement.
 */
package com.bririria.kiko.lua

/** `targets = exprs`: every value is evaluated before any target is assigned. */
class AssignStat(line: Int, val targets: Array<Expr>, val exprs: Array<Expr>) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        // The one-to-one case skips building a value list.
        if (targets.size == 1 && exprs.size == 1) {
            (targets[0] as Assignable).assign(f, exprs[0].eval(f))
            return null
        }
        val values = evalList(f, exprs)
        // Targets without a value get nil; values without a target are evaluated and then dropped.
        for (i in targets.indices) (targets[i] as Assignable).assign(f, values.getOrNull(i))
        return null
    }
}
