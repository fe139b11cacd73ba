/*
 * Holds three fixed composable lambdas for the git repositories search field: the placeholder
 * hint, the leading search icon and the clear-text icon. Because each is a val on a singleton
 * object, callers can pass the same lambda instances on every recomposition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepositories

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.git_repositories_search_placeholder
import com.bririria.amethyst.commons.ui.note.ClearTextIcon
import com.bririria.amethyst.commons.ui.note.SearchIcon
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.Size20Modifier
import com.bririria.amethyst.commons.ui.theme.placeholderText

object ComposableSingletonsGitRepositoriesScreenKt {
    /**
     * Resolves the string resource and reads the color scheme at composition time, so the hint
     * follows the current locale and theme.
     */
    internal val searchPlaceholderLambda: @Composable () -> Unit =
        @Composable {
            Text(text = stringRes(Res.string.git_repositories_search_placeholder), color = MaterialTheme.colorScheme.placeholderText)
        }
    /**
     * Shares the placeholder tint with the hint text so both look alike.
     */
    internal val searchIconLambda: @Composable () -> Unit =
        @Composable {
            SearchIcon(modifier = Size20Modifier, tint = MaterialTheme.colorScheme.placeholderText)
        }
    /**
     * Passes no arguments, so ClearTextIcon's own defaults apply.
     */
    internal val clearTextIconLambda: @Composable () -> Unit =
        @Composable {
            ClearTextIcon()
        }
}
