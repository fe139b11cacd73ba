/*
 * Builds a new Closure each time the expression runs, taking cells from the current frame's slots
 * and upvalues.
 */
package com.bririria.kiko.lua

/** `function ... end`: makes a [Closure] over the cells of the locals and upvalues it uses. */
internal class FunctionExpr(val proto: FunctionProto) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val upvals = Array(proto.upvals.size) { i ->
            val d = proto.upvals[i]
            val local = d.fromLocal
            if (local == null) {
                f.upvals[d.fromUpval]
            } else {
                val s = f.slots[local.slot]
                // A local not yet boxed is wrapped and written back into its slot, so the frame
                // and the new closure share one Cell.
                s as? Cell ?: Cell(s).also { f.slots[local.slot] = it }
            }
        }
        // Each closure is charged a base size plus 8 bytes per captured cell.
        f.interp.charge(Interpreter.OBJECT_BYTES + upvals.size * 8L)
        return Closure(proto, upvals)
    }
}
