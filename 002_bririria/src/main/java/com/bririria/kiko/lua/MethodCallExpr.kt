/*
 * Evaluates a method call: the receiver is evaluated once, the method is looked up on it, and the
 * receiver is passed as the first argument.
 */
package com.bririria.kiko.lua

class MethodCallExpr(
    val obj: Expr,
    val method: String,
    val args: Array<Expr>
) : Expr() {
    override val isMulti: Boolean get() = true
    override suspend fun eval(f: Frame): Any? = evalMulti(f).firstOrNull()
    override suspend fun evalMulti(f: Frame): List<Any?> {
        val self = obj.eval(f)
        // Tables try rawget first and fall back to interpreter indexing only when a metatable
        // exists, so a miss on a plain table leaves callee null.
        val callee = if (self is LuaTable) (self.rawget(method) ?: if (self.metatable != null) f.interp.index(self, method) else null)
                     else f.interp.index(self, method, obj)
        val argv = ArrayList<Any?>(args.size + 1); argv.add(self); appendList(f, args, argv)
        if (callee is LuaFunction) return callee.call(f.interp, argv)
        return f.interp.call(callee, argv, null, "method '$method'")
    }
}
