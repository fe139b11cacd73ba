/*
 * Holds one fixed composable lambda that draws a search icon with Size22Modifier and the theme's
 * placeholder tint.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepositories

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.ui.note.SearchIcon
import com.bririria.amethyst.commons.ui.theme.Size22Modifier
import com.bririria.amethyst.commons.ui.theme.placeholderText

object ComposableSingletonsGitRepositoriesTopBarKt {
    /**
     * The tint is read when composed, so it tracks theme changes.
     */
    internal val searchIconLambda: @Composable () -> Unit =
        @Composable {
            SearchIcon(modifier = Size22Modifier, tint = MaterialTheme.colorScheme.placeholderText)
        }
}
