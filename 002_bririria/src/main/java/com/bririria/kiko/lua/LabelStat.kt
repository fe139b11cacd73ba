/*
 * A named label statement; executing it does nothing and returns null.
 */
package com.bririria.kiko.lua

class LabelStat(line: Int, val name: String) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = null
}
