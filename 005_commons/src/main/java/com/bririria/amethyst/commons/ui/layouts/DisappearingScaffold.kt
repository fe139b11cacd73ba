package com.bririria.amethyst.commons.ui.layouts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * A screen's scaffold: [topBar], [bottomBar], the [floatingButton] and the [content] between them.
 * The bars stay in place on the desktop, where no touch scroll hides them.
 */
@Composable
fun DisappearingScaffold(
    isInvertedLayout: Boolean,
    topBar: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
    accountViewModel: AccountViewModel,
    floatingButton: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Scaffold(topBar = topBar, bottomBar = bottomBar, floatingActionButton = floatingButton) { padding ->
        Box(Modifier.padding(padding)) { content() }
    }
}
