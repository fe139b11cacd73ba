/*
 * Defines three top-level composable lambdas for use as slot content: a prompt for searching and
 * adding a user, a clear-text icon, and a small cancel icon. Each is built once when the file's
 * values initialize. Any of them can be passed wherever a @Composable () -> Unit slot is expected.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.remove
import com.bririria.amethyst.commons.resources.search_and_add_a_user
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.ClearTextIcon
import com.bririria.amethyst.commons.ui.theme.lightRedColor

internal val searchAndAddText: @Composable () -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.search_and_add_a_user))
    }

/**
 * Calls ClearTextIcon with no arguments, so it renders with that composable's defaults.
 */
internal val clearTextIcon: @Composable () -> Unit = { ClearTextIcon() }

internal val cancelIcon: @Composable () -> Unit =
    @Composable {
        // The size is fixed at 15 dp and the tint is lightRedColor whatever the theme, and the
        // remove string serves as its content description.
        Icon(
            MaterialSymbols.Cancel,
            stringRes(Res.string.remove),
            modifier = Modifier.size(15.dp),
            tint = lightRedColor,
        )
    }
