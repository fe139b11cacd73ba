/*
 * Evaluates to the interpreter's globals table object.
 */
package com.bririria.kiko.lua

class GlobalsExpr : Expr() {
    override suspend fun eval(f: Frame): Any? = f.interp.globals
}
