/*
 * Tracks, while one function is parsed, which names resolve to its slots and which to cells
 * captured from enclosing functions. finish then packs this into a FunctionProto.
 */
package com.bririria.kiko.lua

/** The parser's state for one function: its locals in scope, slots and upvalues. */
internal class FuncState(val parent: FuncState?, val name: String) {
    val actives = mutableListOf<LocalVar>()
    val params = mutableListOf<LocalVar>()
    private val upvals = mutableListOf<UpvalDesc>()
    var freeSlot = 0
    private var maxSlots = 0
    var isVararg = false

    /**
     * Slots are handed out in order, and maxSlots keeps the high-water mark that becomes the frame
     * size.
     */
    fun declare(name: String): LocalVar {
        val v = LocalVar(name, freeSlot++)
        if (freeSlot > maxSlots) maxSlots = freeSlot
        actives += v
        return v
    }

    /** The innermost local of that name in scope. */
    fun findLocal(name: String): LocalVar? = actives.lastOrNull { it.name == name }

    /** The index of the upvalue [name], captured from the enclosing functions, or null. */
    fun findUpval(name: String): Int? {
        // Each name gets one upvalue index per function, which later lookups reuse.
        val known = upvals.indexOfFirst { it.name == name }
        if (known >= 0) return known
        val p = parent ?: return null
        val local = p.findLocal(name)
        if (local != null) {
            // Marking the parent's local as captured makes its slot hold a Cell, which this
            // function's closures then share.
            local.captured = true
            upvals += UpvalDesc(name, local, -1)
            return upvals.size - 1
        }
        // Otherwise the lookup goes through the parent's own upvalues. The result is null when no
        // enclosing function has the name.
        val outer = p.findUpval(name) ?: return null
        upvals += UpvalDesc(name, null, outer)
        return upvals.size - 1
    }

    fun finish(body: Block, line: Int): FunctionProto =
        FunctionProto(name, line, params.toTypedArray(), isVararg, body, maxSlots, upvals.toTypedArray())
}
