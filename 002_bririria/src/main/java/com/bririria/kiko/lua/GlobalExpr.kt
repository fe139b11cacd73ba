/*
 * Reads and writes a named global, using raw table access when the globals table has no metatable
 * and metatable-aware indexing otherwise.
 */
package com.bririria.kiko.lua

class GlobalExpr(val name: String) : Expr(), Assignable {
    override suspend fun eval(f: Frame): Any? {
        val g = f.interp.globals
        return if (g.metatable == null) g.rawget(name) else f.interp.index(g, name)
    }

    override suspend fun assign(f: Frame, value: Any?) {
        val g = f.interp.globals
        if (g.metatable == null) g.rawset(name, value) else f.interp.setIndex(g, name, value)
    }

    override fun describe(): String = "global '$name'"
}
