package com.bririria.amethyst.commons.nip34Git.ui

import androidx.compose.ui.graphics.Color
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import org.jetbrains.compose.resources.StringResource

/** Label, icon and container/content colors used to render a CI status. */
private class CiStyle(
    val label: StringResource,
    val symbol: MaterialSymbol,
    val container: Color,
    val content: Color,
)
