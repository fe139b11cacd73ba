/*
 * Lua `or`: yields a unless it is nil or false, otherwise evaluates b.
 */
package com.bririria.kiko.lua

class OrExpr(val a: Expr, val b: Expr) : Expr() {
    override suspend fun eval(f: Frame): Any? { val va = a.eval(f); return if (va == null || va == false) b.eval(f) else va }
}
