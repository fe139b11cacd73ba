package com.bririria.amethyst.commons.ui.navigation.topbars

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.ui.navigation.navs.INav

/** A top bar with a back arrow that pops [nav], the one-line [caption] and optional [actions]. */
@Composable
fun TopBarWithBackButton(
    caption: String,
    nav: INav,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopBarExtensibleWithBackButton(
        title = { Text(caption, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        actions = actions,
        popBack = nav::popBack,
    )
}

/** A top bar with a back arrow that calls [popBack], any [title] content and optional [actions]. */
@Composable
fun TopBarExtensibleWithBackButton(
    title: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    popBack: () -> Unit,
) {
    TopAppBar(
        title = title,
        navigationIcon = {
            IconButton(onClick = popBack) {
                Icon(MaterialSymbols.AutoMirrored.ArrowBack, contentDescription = "Back")
            }
        },
        actions = actions,
    )
}
