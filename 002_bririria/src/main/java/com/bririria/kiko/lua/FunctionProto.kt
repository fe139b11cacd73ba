package com.bririria.kiko.lua

/** A parsed function: what each call of its closures needs. */
internal class FunctionProto(
    val name: String,
    val line: Int,
    val params: Array<LocalVar>,
    val isVararg: Boolean,
    val body: Block,
    val numSlots: Int,
    val upvals: Array<UpvalDesc>,
)
