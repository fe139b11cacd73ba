package com.bririria.kiko.lua

/**
 * Fields that do not apply to a token's type keep their defaults.
 */
class Token(
    val type: T,
    val line: Int,
    val text: String = "",
    val number: Int = 0,
    /** The specific [T] this token stands for, if any (avoids string compares). */
    val op: T? = null,
)
