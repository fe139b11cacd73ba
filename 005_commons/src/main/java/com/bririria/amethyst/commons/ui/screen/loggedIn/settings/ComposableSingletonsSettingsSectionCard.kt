/*
 * Holds composable lambdas for a settings section card: two that emit nothing, plus 18 dp add and
 * remove icons. Each property is built once, on first access to the object, and every read returns
 * that same instance.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** Internal use only */
internal object ComposableSingletonsSettingsSectionCard {
    val emptyContent2: @Composable () -> Unit = {
    }
    val addIcon: @Composable () -> Unit = @Composable {
        Icon(
            symbol = MaterialSymbols.add,
            contentDescription = "+",
            modifier = Modifier.size(18.dp),
        )
    }
    /**
     * The content description is the Unicode minus sign rather than a hyphen, pairing with the
     * plus on the add icon.
     */
    val removeIcon: @Composable () -> Unit = @Composable {
        Icon(
            symbol = MaterialSymbols.remove,
            contentDescription = "\u2212",
            modifier = Modifier.size(18.dp),
        )
    }
    val emptyContent1: @Composable () -> Unit = {
    }
}
