/*
 * Reads and writes a captured variable through the frame's upvalue cell at a fixed index.
 */
package com.bririria.kiko.lua

internal class UpvalExpr(val index: Int, val name: String) : Expr(), Assignable {
    override suspend fun eval(f: Frame): Any? = f.upvals[index].v

    override suspend fun assign(f: Frame, value: Any?) {
        f.upvals[index].v = value
    }

    override fun describe(): String = "upvalue '$name'"
}
