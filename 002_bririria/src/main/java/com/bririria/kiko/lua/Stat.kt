package com.bririria.kiko.lua

/**
 * Statements. Control-flow signals (return/break) are **returned** from [exec]
 * and handled at their target (the function boundary / loop).
 */
abstract class Stat(val line: Int) {
    /**
     * A non-null result is a signal that enclosing statements must pass upward.
     */
    abstract suspend fun exec(f: Frame): Any?   // null = fell through
}
