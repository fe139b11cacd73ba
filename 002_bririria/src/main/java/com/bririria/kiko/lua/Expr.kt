/*
 * Defines how expression nodes produce values and how expression lists expand into argument and
 * value lists.
 */
package com.bririria.kiko.lua

/** An expression node. [eval] gives its first value; [evalMulti] all of them. */
abstract class Expr {
    /** True for calls and `...`, which give several values at the end of a list. */
    open val isMulti: Boolean get() = false

    abstract suspend fun eval(f: Frame): Any?

    open suspend fun evalMulti(f: Frame): List<Any?> = listOf(eval(f))

    /** How an error names this expression (`global 'x'`), or null when it has no name. */
    open fun describe(): String? = null
}

/** An expression that can stand left of `=`. */
interface Assignable {
    suspend fun assign(f: Frame, value: Any?)
}

/** Evaluates [exprs] in order; the last one gives all its values when it is multi-valued. */
suspend fun evalList(f: Frame, exprs: Array<Expr>): List<Any?> {
    // An empty list returns the shared NONE instead of allocating a new list.
    if (exprs.isEmpty()) return NONE
    val out = ArrayList<Any?>(exprs.size)
    appendList(f, exprs, out)
    return out
}

/** Appends the values of [exprs] to [out], spreading a multi-valued last expression. */
suspend fun appendList(f: Frame, exprs: Array<Expr>, out: ArrayList<Any?>) {
    for (i in exprs.indices) {
        val e = exprs[i]
        // Only the last expression spreads; earlier calls are cut to their first value. With f
        // returning 1, 2, the list f(), f() gives 1, 1, 2.
        if (i == exprs.size - 1 && e.isMulti) out.addAll(e.evalMulti(f)) else out.add(e.eval(f))
    }
}
