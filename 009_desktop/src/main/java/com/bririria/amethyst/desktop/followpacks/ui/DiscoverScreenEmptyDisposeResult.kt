/*
 * A DisposableEffectResult whose dispose does nothing, for effects that need no cleanup.
 */
package com.bririria.amethyst.desktop.followpacks.ui

import androidx.compose.runtime.DisposableEffectResult

private class DiscoverScreenEmptyDisposeResult : DisposableEffectResult {
    override fun dispose() = Unit
}
