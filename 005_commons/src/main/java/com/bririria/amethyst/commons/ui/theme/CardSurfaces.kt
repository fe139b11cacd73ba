/*
 * Gives raised cards and dialogs one shared look, read from the current MaterialTheme on each use
 * so that both the light and the dark scheme apply. The border takes the subtleBorder shade
 * defined with the theme colours.
 */
package com.bririria.amethyst.commons.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The look shared by raised cards and dialogs: a container colour, a hairline border, a main button. */
object CardSurfaces {
    val color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh

    val border
        @Composable get() = BorderStroke(1.dp, MaterialTheme.colorScheme.subtleBorder)

    @Composable
    fun mainButtonColors(): ButtonColors =
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        )
}
