/*
 * Evaluates the return expressions with evalList and hands them upward wrapped in a ReturnSignal.
 */
package com.bririria.kiko.lua

class ReturnStat(line: Int, val exprs: Array<Expr>) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = ReturnSignal(evalList(f, exprs))
}
