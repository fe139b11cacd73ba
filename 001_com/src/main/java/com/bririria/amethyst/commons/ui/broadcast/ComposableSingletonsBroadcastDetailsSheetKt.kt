/*
 * Holds two shared composable values: a dismiss label for a Row-scoped slot and a refresh icon
 * described by the retry string. Both read their string and colour when composed.
 */
package com.bririria.amethyst.commons.ui.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.dismiss
import com.bririria.amethyst.commons.resources.retry
import com.bririria.amethyst.commons.ui.stringRes

internal object ComposableSingletonsBroadcastDetailsSheetKt {
    /**
     * The RowScope receiver limits this to slots that lay out their content in a Row.
     */
    internal val lambdaMinus576304628: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringRes(Res.string.dismiss))
    }

    /**
     * Same 18 dp size and primary tint as the banner's refresh icons, but it is described by retry
     * rather than retry_failed.
     */
    internal val lambda47837115: @Composable (() -> Unit) = @Composable {
        Icon(
            symbol = MaterialSymbols.Refresh,
            contentDescription = stringRes(Res.string.retry),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
