package com.bririria.kiko.lua

/** Table constructor. A multi-valued last positional field (`...` / call) spreads all its values. */
class TableExpr(val items: Array<TableItem>) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        // Size by the positional-item count up front.
        val t = LuaTable(items.count { it.key == null })
        // Next array index; keyed items never advance it, so {a=1, 2} puts 2 at index 1.
        var n = 1
        for ((i, it) in items.withIndex()) {
            val key = it.key
            if (key != null) {
                val k = key.eval(f) ?: throw LuaError("table index is nil")
                t.rawset(k, it.value.eval(f))
            } else if (i == items.size - 1 && it.value.isMulti) {
                val vs = it.value.evalMulti(f)
                // Charge 32 per spread value before inserting them.
                f.interp.charge(32L * vs.size)
                for (v in vs) t.rawsetInt(n++, v)
            } else {
                t.rawsetInt(n++, it.value.eval(f))
            }
        }
        return t
    }
}
