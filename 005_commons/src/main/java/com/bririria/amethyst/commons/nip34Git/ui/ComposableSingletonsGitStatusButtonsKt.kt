/*
 * Provides three fixed row-scoped composables for reopening, marking as merged and closing, each
 * an icon followed by a label. They share one layout: a 16 dp icon with no description, then text
 * with 6 dp start padding in the medium label style. Only the symbol and the string differ between
 * them.
 */
package com.bririria.amethyst.commons.nip34Git.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.git_status_close
import com.bririria.amethyst.commons.resources.git_status_mark_merged
import com.bririria.amethyst.commons.resources.git_status_reopen
import com.bririria.amethyst.commons.ui.stringRes

object ComposableSingletonsGitStatusButtonsKt {
    /**
     * Reopen pairs the checked radio-button symbol with its text. The null icon description leaves
     * the visible label as the only announced name.
     */
    internal val lambda_902909104: @Composable RowScope.() -> Unit =
        {
            Icon(
                MaterialSymbols.RadioButtonChecked,
                null,
                Modifier.size(16.dp),
            )
            Text(
                text = stringRes(Res.string.git_status_reopen),
                modifier = Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }

    /**
     * The check symbol marks the merged action, with the same 16 dp icon and 6 dp gap as the other
     * two.
     */
    internal val lambda_1036594956: @Composable RowScope.() -> Unit =
        {
            Icon(
                MaterialSymbols.Check,
                null,
                Modifier.size(16.dp),
            )
            Text(
                text = stringRes(Res.string.git_status_mark_merged),
                modifier = Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }

    /**
     * Close uses the cancel symbol. Because it needs RowScope, it must be invoked inside a
     * row-scoped container such as a Material3 button's content slot.
     */
    internal val lambda_435626055: @Composable RowScope.() -> Unit =
        {
            Icon(
                MaterialSymbols.Cancel,
                null,
                Modifier.size(16.dp),
            )
            Text(
                text = stringRes(Res.string.git_status_close),
                modifier = Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
}
