package com.bririria.amethyst.commons.ui.navigation.bottombars

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.ui.navigation.navs.INav

/**
 * Holds a screen's floating action button clear of the app's bottom bar. The desktop shell (a deck
 * of columns with a drawer) draws no bottom bar, whatever [nav] shows, so the button keeps the
 * place its scaffold gives it.
 */
@Composable
fun FabBottomBarPadded(
    nav: INav,
    content: @Composable () -> Unit,
) {
    Box { content() }
}
