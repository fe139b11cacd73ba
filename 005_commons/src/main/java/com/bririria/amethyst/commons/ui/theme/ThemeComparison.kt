/*
 * Renders one composable under the default light and dark Material schemes at once, for comparing
 * them in previews. Both public entry points delegate to BothSchemes and pass it a weight modifier
 * built from their Row or Column scope, because weight can only be reached inside such a scope.
 */
package com.bririria.amethyst.commons.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Previews [content] twice, in the light and the dark scheme, side by side. */
@Composable
fun ThemeComparisonRow(content: @Composable () -> Unit) {
    Row { BothSchemes(Modifier.weightOne(this), content) }
}

/** Previews [content] twice, in the light and the dark scheme, one above the other. */
@Composable
fun ThemeComparisonColumn(content: @Composable () -> Unit) {
    Column { BothSchemes(Modifier.weightOne(this), content) }
}

private fun Modifier.weightOne(scope: RowScope) = with(scope) { weight(1f) }

/**
 * fill = false lets each half shrink to its content in a column instead of forcing the two to
 * equal heights.
 */
private fun Modifier.weightOne(scope: ColumnScope) = with(scope) { weight(1f, fill = false) }

@Composable
private fun BothSchemes(
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // The light scheme comes first, so it is on the left in a row and on top in a column.
    for (scheme in listOf(lightColorScheme(), darkColorScheme())) {
        MaterialTheme(colorScheme = scheme) {
            Surface(modifier) { Box { content() } }
        }
    }
}
