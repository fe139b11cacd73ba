/*
 * Returns the same stored value on every evaluation, with no further work.
 */
package com.bririria.kiko.lua

/** A literal: nil, a boolean, a number or a string. */
class ConstExpr(val value: Any?) : Expr() {
    override suspend fun eval(f: Frame): Any? = value
}
