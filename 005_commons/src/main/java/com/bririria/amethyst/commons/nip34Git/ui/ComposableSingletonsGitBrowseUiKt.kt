/*
 * Keeps two fixed composable lambdas in object fields so the same instances are reused rather than
 * rebuilt: a retry label that pairs a refresh icon with text, and a standalone history icon.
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
import com.bririria.amethyst.commons.resources.git_repo_commits
import com.bririria.amethyst.commons.resources.git_repo_retry
import com.bririria.amethyst.commons.ui.stringRes

object ComposableSingletonsGitBrowseUiKt {
    /**
     * The RowScope receiver means this can only be invoked inside a row-scoped slot. The 18 dp
     * icon has no description because the text beside it names the action.
     */
    internal val lambda_1309333408: @Composable RowScope.() -> Unit =
        {
            Icon(
                MaterialSymbols.Refresh,
                null,
                Modifier.size(18.dp),
            )
            Text(
                text = stringRes(Res.string.git_repo_retry),
                modifier = Modifier.padding(start = 6.dp),
            )
        }

    /**
     * With no text beside it, the icon carries the commits label as its description and takes the
     * theme's primary color.
     */
    internal val lambda_2034630042: @Composable () -> Unit =
        {
            Icon(
                MaterialSymbols.History,
                stringRes(Res.string.git_repo_commits),
                Modifier.size(20.dp),
                MaterialTheme.colorScheme.primary,
            )
        }
}
