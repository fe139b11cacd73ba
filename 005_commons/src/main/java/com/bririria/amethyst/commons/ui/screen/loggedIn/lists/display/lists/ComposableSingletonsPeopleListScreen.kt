package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.lists

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.search_and_add_a_user
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.ArrowBackIcon
import com.bririria.amethyst.commons.ui.note.ClearTextIcon
import com.bririria.amethyst.commons.ui.note.VerticalDotsIcon

internal val arrowBackIcon: @Composable () -> Unit = { ArrowBackIcon() }

internal val searchAndAddText: @Composable () -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.search_and_add_a_user))
    }

internal val clearTextIcon: @Composable () -> Unit = { ClearTextIcon() }

internal val clearIconButton: @Composable () -> Unit =
    @Composable {
        // Remembered so the empty click handler keeps one identity across recompositions. Clicking
        // the button does nothing.
        val onClick = remember { {} }
        // Uses this file's clearTextIcon, not the same-named value in the parent package.
        IconButton(onClick = onClick, content = clearTextIcon)
    }

/**
 * The BoxScope receiver lets it fill slots that expect box content.
 */
internal val verticalDotsIcon: @Composable BoxScope.() -> Unit = { VerticalDotsIcon() }
