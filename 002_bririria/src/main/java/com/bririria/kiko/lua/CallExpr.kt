/*
 * Evaluates the callee before its arguments, then calls a LuaFunction directly and hands any other
 * value to the interpreter.
 */
package com.bririria.kiko.lua

/** `fn(args)`. A callee that is no function is named in the error (`global 'foo'`). */
class CallExpr(val fn: Expr, val args: Array<Expr>) : Expr() {
    override val isMulti: Boolean get() = true

    /**
     * A call that returns no values gives nil.
     */
    override suspend fun eval(f: Frame): Any? = evalMulti(f).firstOrNull()

    override suspend fun evalMulti(f: Frame): List<Any?> {
        val callee = fn.eval(f)
        val argv = ArrayList<Any?>(args.size)
        appendList(f, args, argv)
        if (callee is LuaFunction) return callee.call(f.interp, argv)
        return f.interp.call(callee, argv, fn)
    }
}
