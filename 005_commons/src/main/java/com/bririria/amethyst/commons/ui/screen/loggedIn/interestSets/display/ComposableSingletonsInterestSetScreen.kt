/*
 * Holds four composable lambdas as properties of one object, so each is built once when the object
 * initializes and the same instance is returned on every read. Screens pass them as slot content,
 * and every lambda looks up its text through stringRes only when composed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.interest_set_add_hashtag
import com.bririria.amethyst.commons.resources.interest_set_hashtag_add_placeholder
import com.bririria.amethyst.commons.resources.interest_set_hashtag_private_toggle
import com.bririria.amethyst.commons.resources.quick_action_delete
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Shared composable lambdas used by the interest set screen: the hashtag input
 * placeholder, the add-hashtag icon, the private toggle label and the delete icon.
 */
internal object ComposableSingletonsInterestSetScreen {
    val addHashtagPlaceholder: @Composable () -> Unit = @Composable {
        Text(stringRes(Res.string.interest_set_hashtag_add_placeholder))
    }

    /**
     * Passes the add symbol together with the add-hashtag string, so the icon carries text naming
     * its action.
     */
    val addHashtagIcon: @Composable () -> Unit = @Composable {
        Icon(MaterialSymbols.add, stringRes(Res.string.interest_set_add_hashtag))
    }

    val privateToggleLabel: @Composable () -> Unit = @Composable {
        Text(stringRes(Res.string.interest_set_hashtag_private_toggle))
    }

    /**
     * Reuses the generic quick-action delete string rather than a string specific to interest
     * sets.
     */
    val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(MaterialSymbols.delete, stringRes(Res.string.quick_action_delete))
    }
}
