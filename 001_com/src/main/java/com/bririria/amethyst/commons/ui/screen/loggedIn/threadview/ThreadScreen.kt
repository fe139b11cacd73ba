package com.bririria.amethyst.commons.ui.screen.loggedIn.threadview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.thread_title
import com.bririria.amethyst.commons.ui.stringRes

// Title shown in the thread screen's top bar.
internal val threadTopBarTitle: @Composable RowScope.() -> Unit = {
    Text(
        text = stringRes(Res.string.thread_title)
    )
}
