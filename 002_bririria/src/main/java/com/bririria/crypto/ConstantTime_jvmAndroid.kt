package com.bririria.crypto

/**
 * JVM/Android 64-bit multiplication. Returns the low 64 bits of `a * b`
 * (plain wraparound `Long` multiply).
 */
@Suppress("unused")
internal inline fun mul64(
    a: Long,
    b: Long,
): Long = a * b
