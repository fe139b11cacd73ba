package com.bririria.kiko.lua

/** One running call of a [Closure]: its local [slots], extra arguments and captured cells. */
class Frame(
    val interp: Interpreter,
    val slots: Array<Any?>,
    val varargs: List<Any?>,
    val upvals: Array<Cell>,
)

/** A captured variable, shared by the function that declares it and its closures. */
class Cell(var v: Any?)
