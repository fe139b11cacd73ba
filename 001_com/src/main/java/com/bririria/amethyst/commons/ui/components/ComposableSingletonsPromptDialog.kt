/*
 * Holds three stored composable lambdas: two empty column-scoped bodies that emit nothing, and one
 * that draws an unlabeled lock icon.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

internal object `ComposableSingletons$PromptDialogKt` {
    /**
     * An empty body composes no children, so a column slot given this lambda stays empty.
     */
    val `lambda$1619181202`: @Composable ColumnScope.() -> Unit = {
    }

    val `lambda$-1091191880`: @Composable ColumnScope.() -> Unit = {
    }

    val `lambda$362286224`: @Composable () -> Unit = { Icon(symbol = MaterialSymbols.Lock, contentDescription = null) }
}
