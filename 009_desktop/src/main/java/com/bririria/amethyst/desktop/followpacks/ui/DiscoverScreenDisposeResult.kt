/*
 * Wraps a cleanup lambda as a Compose DisposableEffectResult, so each dispose call runs that
 * lambda.
 */
package com.bririria.amethyst.desktop.followpacks.ui

import androidx.compose.runtime.DisposableEffectResult

private class DiscoverScreenDisposeResult(
    private val handle: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() = handle()
}
