/*
 * Reads and writes Lua indexed expressions like t[k], evaluating object then key, using raw table
 * access when no metatable applies and the interpreter otherwise.
 */
package com.bririria.kiko.lua

class IndexExpr(val obj: Expr, val key: Expr) : Expr(), Assignable {
    override suspend fun eval(f: Frame): Any? {
        val o = obj.eval(f)
        val k = key.eval(f)
        // Raw lookup first; fall back to the interpreter only when a metatable may supply __index
        if (o is LuaTable) {
            val v = o.rawget(k)
            if (v != null || o.metatable == null) return v
        }
        return f.interp.index(o, k, obj)
    }

    override suspend fun assign(f: Frame, value: Any?) {
        val o = obj.eval(f)
        val k = key.eval(f)
        // Any table with a metatable, and any non-table, goes through setIndex instead.
        if (o is LuaTable && o.metatable == null) {
            o.rawset(k, value)
            return
        }
        f.interp.setIndex(o, k, value, obj)
    }

    /**
     * Only constant string keys yield a label like field 'name'; other keys give null.
     */
    override fun describe(): String? = ((key as? ConstExpr)?.value as? String)?.let { "field '$it'" }
}
