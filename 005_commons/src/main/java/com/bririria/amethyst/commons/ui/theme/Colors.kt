/*
 * Defines fixed brand colours and ColorScheme extensions that derive text, link, border and status
 * shades from the active scheme. The alpha-based shades follow whatever onSurface or primary the
 * scheme has. The status colours pick a darker or lighter fixed shade depending on whether the
 * background's luminance is above one half.
 */
package com.bririria.amethyst.commons.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

val bitcoinOrange = Color(0xFFF7931A)
val lightRedColor = Color(0xFFE57373)

private val allGoodGreen = Color(0xFF2E7D32)
private val allGoodGreenOnDark = Color(0xFF66BB6A)
private val warningAmber = Color(0xFFB26A00)
private val warningAmberOnDark = Color(0xFFFFB74D)

/** A scheme is light when its background is; the colours below pick their shade by it. */
private val ColorScheme.isLight: Boolean get() = background.luminance() > 0.5f

/** Secondary text: the body colour at half strength. */
val ColorScheme.grayText: Color get() = onSurface.copy(alpha = 0.52f)

/** Hints and empty-field text, fainter than [grayText]. */
val ColorScheme.placeholderText: Color get() = onSurface.copy(alpha = 0.32f)

/** Links that are not the point of the line (community names, relay hints). */
val ColorScheme.lessImportantLink: Color get() = primary.copy(alpha = 0.52f)

/** Hairline borders around cards and quotes. */
val ColorScheme.subtleBorder: Color get() = onSurface.copy(alpha = 0.12f)

/**
 * The darker shade goes on light backgrounds and the lighter one on dark backgrounds, which keeps
 * contrast either way.
 */
val ColorScheme.allGoodColor: Color get() = if (isLight) allGoodGreen else allGoodGreenOnDark

val ColorScheme.warningColor: Color get() = if (isLight) warningAmber else warningAmberOnDark

/**
 * The JVM name is set because the warningColor property already compiles to a getter named
 * getWarningColor with the same receiver parameter, and the two would clash.
 */
@JvmName("warningColorOf")
fun ColorScheme.getWarningColor(): Color = warningColor

val ColorScheme.bitcoinColor: Color get() = bitcoinOrange

/** The frame of a quoted event: a subtle border around padded, rounded content. */
val ColorScheme.replyModifier: Modifier
    get() =
        Modifier
            .padding(top = 5.dp)
            .clip(QuoteBorder)
            .border(1.dp, subtleBorder, QuoteBorder)
