/*
 * Runs its block in place and passes any signal up unchanged.
 */
package com.bririria.kiko.lua

class DoStat(line: Int, val body: Block) : Stat(line) {
    override suspend fun exec(f: Frame): Any? = body.exec(f)
}
