/*
 * Provides slot lambdas for a people-list screen: a back arrow, a search prompt, a clear icon and
 * a dots icon. The values are built once, but clearIconButton builds a new lambda on each call
 * that captures the given onClear callback.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.lists

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.search_and_add_a_user
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.ArrowBackIcon
import com.bririria.amethyst.commons.ui.note.ClearTextIcon
import com.bririria.amethyst.commons.ui.note.VerticalDotsIcon

internal val arrowBackIcon: @Composable () -> Unit = { ArrowBackIcon() }

/**
 * This package differs from the one holding the other searchAndAddText, so the two same-named
 * values do not clash.
 */
internal val searchAndAddText: @Composable () -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.search_and_add_a_user))
    }

internal val clearTextIcon: @Composable () -> Unit = { ClearTextIcon() }

/** The field's clear button: [onClear] empties the field. */
internal fun clearIconButton(onClear: () -> Unit): @Composable () -> Unit =
    @Composable {
        // Uses the clearTextIcon value as the button content, so the button draws the same icon as
        // a direct use of that value.
        IconButton(onClick = onClear, content = clearTextIcon)
    }

/**
 * Because it has a BoxScope receiver, it can only be invoked inside a Box-scoped slot, unlike the
 * other values here.
 */
internal val verticalDotsIcon: @Composable BoxScope.() -> Unit = { VerticalDotsIcon() }
