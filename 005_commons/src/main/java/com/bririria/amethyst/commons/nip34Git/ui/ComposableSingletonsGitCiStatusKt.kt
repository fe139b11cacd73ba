/*
 * Keeps one close-icon composable in an object field so the same lambda instance is shared
 * wherever it is used.
 */
package com.bririria.amethyst.commons.nip34Git.ui

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.close
import com.bririria.amethyst.commons.ui.stringRes

object ComposableSingletonsGitCiStatusKt {
    /**
     * No visible text accompanies it, so the close string serves as the description.
     */
    internal val lambda_1134155822: @Composable () -> Unit =
        {
            Icon(
                MaterialSymbols.Close,
                stringRes(Res.string.close),
            )
        }
}
