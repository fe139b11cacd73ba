/*
 * Holds one shared composable lambda, run in a row, that draws a 16 dp copy icon followed by the
 * copy-stack-to-clipboard label, padded 4 dp from the icon.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.copy_stack_to_clipboard
import com.bririria.amethyst.commons.ui.stringRes

internal object `ComposableSingletons$InformationDialogKt` {
    /**
     * A null content description leaves the icon unlabeled, so the Text after it is what names the
     * action; as an object val, one lambda instance serves every caller.
     */
    val `lambda$349124829`: @Composable RowScope.() -> Unit = { Icon(symbol = MaterialSymbols.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Text(text = stringRes(Res.string.copy_stack_to_clipboard), modifier = Modifier.padding(start = 4.dp))
    }
}
