/*
 * Yields all the frame's varargs in multi-value contexts, otherwise the first one or null.
 */
package com.bririria.kiko.lua

internal class VarargExpr : Expr() {
    override val isMulti get() = true
    override suspend fun eval(f: Frame): Any? = f.varargs.firstOrNull()
    override suspend fun evalMulti(f: Frame): List<Any?> = f.varargs
}
