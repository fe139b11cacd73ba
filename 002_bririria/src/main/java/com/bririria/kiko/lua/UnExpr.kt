/*
 * Evaluates a unary operator, computing Int cases inline and deferring all others to the
 * interpreter.
 */
package com.bririria.kiko.lua

internal class UnExpr(val op: T, val operand: Expr) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val x = operand.eval(f)
        return when (op) {
            // Only nil and false are falsy, so not 0 yields false.
            T.NOT -> x == null || x == false
            T.MINUS -> if (x is Int) -x else f.interp.unary(op, x, operand)
            T.TILDE -> if (x is Int) x.inv() else f.interp.unary(op, x, operand)
            else -> f.interp.unary(op, x, operand)
        }
    }
}
