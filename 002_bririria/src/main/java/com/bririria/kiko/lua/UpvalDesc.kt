package com.bririria.kiko.lua

/** Upvalue descriptor: where it comes from in the enclosing function. */
internal class UpvalDesc(
    val name: String,
    /** local variable in the parent function */
    val fromLocal: LocalVar?,
    /** otherwise: upvalue index in the parent function */
    val fromUpval: Int,
)
