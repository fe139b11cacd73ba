/*
 * Clears a set copied flag after two seconds. A false flag returns at once.
 */
package com.bririria.amethyst.desktop.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun resetCopiedState(copied: MutableState<Boolean>) {
    if (copied.value) {
        delay(2000)
        copied.value = false
    }
}
