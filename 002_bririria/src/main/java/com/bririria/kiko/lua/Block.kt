/*
 * Statements report control flow by returning a signal object instead of throwing. Block consumes
 * a goto it can resolve and hands every other signal to its caller.
 */
package com.bririria.kiko.lua

/**
 * A statement sequence. A `goto` whose label stands in this block continues after the label;
 * other signals go up to the enclosing statement. A runtime error gets the line of the statement
 * that raised it.
 */
class Block(val stats: Array<Stat>) {
    /**
     * Built on first use. When two labels share a name, the later index wins.
     */
    private val labels: Map<String, Int> by lazy {
        buildMap { stats.forEachIndexed { i, s -> if (s is LabelStat) put(s.name, i) } }
    }

    suspend fun exec(f: Frame): Any? {
        var i = 0
        while (i < stats.size) {
            val s = stats[i]
            val signal = try {
                s.exec(f)
            } catch (e: LocatedError) {
                // An error that already carries a line passes through untouched, so the innermost
                // statement's line is kept.
                throw e
            } catch (e: LuaError) {
                throw LocatedError(e.luaMessage, s.line, e)
            }
            if (signal == null) {
                i++
                continue
            }
            if (signal is GotoSignal) {
                val target = labels[signal.label]
                if (target != null) {
                    // A goto counts as a back edge for the interpreter before execution resumes
                    // after the label.
                    f.interp.backEdge()
                    i = target + 1
                    continue
                }
            }
            return signal
        }
        return null
    }
}
