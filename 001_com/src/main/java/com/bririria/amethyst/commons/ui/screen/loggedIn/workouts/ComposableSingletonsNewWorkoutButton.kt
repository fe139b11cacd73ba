/*
 * Draws a plus symbol at the size set by size26Modifier, tinted with the theme's onPrimary color
 * and labelled with the localized new-workout string.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.workouts

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.new_workout
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.size26Modifier

/**
 * The onPrimary tint follows the Material pairing for content placed on a primary-colored
 * background.
 */
@Composable
private fun NewWorkoutButtonIcon() {
    Icon(
        symbol = MaterialSymbols.Add,
        contentDescription = stringRes(Res.string.new_workout),
        modifier = size26Modifier,
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}
