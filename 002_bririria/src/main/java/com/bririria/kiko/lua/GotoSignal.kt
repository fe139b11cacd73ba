/*
 * Carries a goto target label, returned as a statement's execution result.
 */
package com.bririria.kiko.lua

class GotoSignal(
    val label: String,
)
