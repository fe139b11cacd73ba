package com.bririria.kiko.lua

/**
 * A local variable. When [captured] is set, [LocalStat] boxes it in a
 * [Cell] that a closure can share.
 */
class LocalVar(
    val name: String,
    /** Frame slot index. */
    val slot: Int,
) {
    /**
     * This is read every time the declaration runs, and every slot access must agree on whether
     * the slot holds a Cell.
     */
    var captured: Boolean = false
}
