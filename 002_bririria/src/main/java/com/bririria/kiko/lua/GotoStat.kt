package com.bririria.kiko.lua

class GotoStat(
    line: Int,
    val label: String,
) : Stat(line) {
    // Allocated once per goto statement and returned every time it executes.
    private val signal = GotoSignal(label)

    /**
     * Enclosing loops such as GenForStat pass this non-null result up unchanged.
     */
    override suspend fun exec(f: Frame): Any? = signal
}
