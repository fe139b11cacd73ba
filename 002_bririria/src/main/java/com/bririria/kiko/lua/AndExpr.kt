/*
 * Implements Lua's short-circuit and, whose result is one of the operands itself rather than a new
 * boolean.
 */
package com.bririria.kiko.lua

class AndExpr(val a: Expr, val b: Expr) : Expr() {
    /** b is evaluated only when a is truthy; otherwise a's nil or false is the result. */
    override suspend fun eval(f: Frame): Any? {
        val va = a.eval(f)
        return if (va == null || va == false) va else b.eval(f)
    }
}
