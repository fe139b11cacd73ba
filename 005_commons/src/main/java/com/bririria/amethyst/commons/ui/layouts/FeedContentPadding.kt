package com.bririria.amethyst.commons.ui.layouts

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection

/**
 * A feed list's content padding: [base], with the system navigation bar's height added at the
 * bottom so the last item can scroll clear of it (desktop windows have none).
 */
@Composable
fun rememberFeedContentPadding(base: PaddingValues): PaddingValues {
    val direction = LocalLayoutDirection.current
    val bottomBar = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return remember(base, direction, bottomBar) {
        PaddingValues(
            start = base.calculateStartPadding(direction),
            top = base.calculateTopPadding(),
            end = base.calculateEndPadding(direction),
            bottom = base.calculateBottomPadding() + bottomBar,
        )
    }
}
