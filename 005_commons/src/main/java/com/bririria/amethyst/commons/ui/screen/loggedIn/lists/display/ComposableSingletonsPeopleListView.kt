/*
 * Holds one composable lambda, created once when the file's values initialize, that draws the
 * person-remove symbol with a localized description and a tint taken from the current theme's
 * onErrorContainer color.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.remove_user_from_the_list
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Because this is a shared value, every caller gets the same lambda for an icon slot, and the
 * theme tint is read each time it composes.
 */
internal val removeUserIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            MaterialSymbols.PersonRemove,
            stringRes(Res.string.remove_user_from_the_list),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
