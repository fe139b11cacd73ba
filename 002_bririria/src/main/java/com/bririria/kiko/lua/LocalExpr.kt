/*
 * Reads and writes one local's slot in the running frame; a captured local's slot holds a Cell
 * shared with closures, so reads unwrap it and writes update it in place.
 */
package com.bririria.kiko.lua

/** A local variable of the running function, boxed in a [Cell] when a closure captures it. */
internal class LocalExpr(val local: LocalVar) : Expr(), Assignable {
    override suspend fun eval(f: Frame): Any? {
        val s = f.slots[local.slot]
        return if (local.captured) (s as? Cell)?.v else s
    }

    override suspend fun assign(f: Frame, value: Any?) {
        if (!local.captured) {
            f.slots[local.slot] = value
            return
        }
        val cell = f.slots[local.slot] as? Cell
        // A captured slot with no Cell yet gets a new one on its first write.
        if (cell != null) cell.v = value else f.slots[local.slot] = Cell(value)
    }

    override fun describe(): String = "local '${local.name}'"
}
