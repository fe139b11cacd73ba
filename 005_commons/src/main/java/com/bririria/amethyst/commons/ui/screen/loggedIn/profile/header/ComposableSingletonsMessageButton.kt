/*
 * Stores the direct message button's icon as one shared lambda, so the button gets the same
 * instance on every recomposition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.ic_dm
import com.bririria.amethyst.commons.resources.send_a_direct_message
import com.bririria.amethyst.commons.ui.painterRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.size20Modifier

internal object ComposableSingletonsMessageButton {
    /**
     * The RowScope receiver lets this fill a row content slot. No tint is passed, so Material3's
     * default tint applies.
     */
    val directMessageIcon: @Composable RowScope.() -> Unit = { Icon(painterRes(Res.drawable.ic_dm, 1), stringRes(
        Res.string.send_a_direct_message), size20Modifier) }
}
