/*
 * Wraps a builder for an icon vector, runs it on first read and caches the result; lazy is
 * synchronized by default.
 */
package com.bririria.amethyst.commons.icons.symbols

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One symbol of [MaterialSymbols]. Its vector is built on first use, so naming a symbol costs
 * nothing until it is drawn.
 */
class MaterialSymbol(build: () -> ImageVector) {
    val imageVector: ImageVector by lazy(build)
}
