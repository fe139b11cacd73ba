/*
 * Evaluates both operands left to right, then handles the common Int cases directly.
 */
package com.bririria.kiko.lua

/** A binary operator other than `and`/`or`; errors name the operand at fault. */
class BinExpr(val op: T, val a: Expr, val b: Expr) : Expr() {
    override suspend fun eval(f: Frame): Any? {
        val x = a.eval(f)
        val y = b.eval(f)
        // Adding, subtracting and comparing raw Ints is exact for 16.16 numbers that share one
        // scale. Other operators, such as multiplication, go to the interpreter along with the
        // operand expressions.
        if (x is Int && y is Int) {
            when (op) {
                T.PLUS -> return x + y
                T.MINUS -> return x - y
                T.LT -> return x < y
                T.LE -> return x <= y
                T.GT -> return x > y
                T.GE -> return x >= y
                T.EQ -> return x == y
                T.NE -> return x != y
                else -> {}
            }
        }
        return f.interp.binary(op, x, y, a, b)
    }
}
