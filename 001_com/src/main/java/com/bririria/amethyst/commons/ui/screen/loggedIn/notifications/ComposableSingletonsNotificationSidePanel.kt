/*
 * Two icon slots for the notification side panel, each stored as a composable lambda in a Kotlin
 * object. The object is initialized once, so each property hands every caller the same lambda
 * instance. Both icons share the 20 size modifier and the onSurfaceVariant tint, and differ only
 * in symbol and label string.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.notifications

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.collapse
import com.bririria.amethyst.commons.resources.refresh
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.Size20Modifier

/**
 * Shared composable lambdas for the refresh and collapse icons of the notification side panel.
 */
object ComposableSingletonsNotificationSidePanel {
    /**
     * The label and tint are resolved when the lambda is composed, not when the object is created.
     * So they follow the locale and MaterialTheme in effect at the call site.
     */
    internal val refreshIconLambda: @Composable () -> Unit = 
        { 
            Icon(
                MaterialSymbols.Refresh,
                stringRes(Res.string.refresh),
                Size20Modifier,
                MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    /**
     * Same shape as the refresh icon, but it draws the AutoMirrored right arrow labelled with the
     * collapse string. Being internal, it is visible only within this module.
     */
    internal val collapseIconLambda: @Composable () -> Unit = 
        { 
            Icon(
                MaterialSymbols.AutoMirrored.KeyboardArrowRight,
                stringRes(Res.string.collapse),
                Size20Modifier,
                MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
}
