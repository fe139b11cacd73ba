package com.bririria.kiko.lua

class NumForStat(line: Int, val local: LocalVar, val start: Expr, val limit: Expr, val step: Expr?, val block: Block) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        val ip = f.interp
        val i0 = ip.forNumber(start.eval(f), "initial")
        val end = ip.forNumber(limit.eval(f), "limit")
        // 65536 is the step used when none is given.
        val stepN = if (step != null) ip.forNumber(step.eval(f), "step") else 65536
        if (stepN == 0) throw LuaError("'for' step is zero")
        // Counted in a Long so that stepping past the end can't overflow.
        val by = stepN.toLong(); val last = end.toLong()
        var i = i0.toLong()
        // The sign of the step picks the test, so a start already past the limit runs zero times.
        while (if (by > 0) i <= last else i >= last) {
            ip.backEdge()
            // Each pass stores a fresh value, and captured variables a fresh Cell, so each closure
            // keeps its own iteration's value.
            f.slots[local.slot] = if (local.captured) Cell(i.toInt()) else i.toInt(); val r = block.exec(f)
            // A break ends the loop with null; any other result propagates.
            if (r != null) return if (r === BreakSignal) null else r
            i += by
        }
        return null
    }
}
