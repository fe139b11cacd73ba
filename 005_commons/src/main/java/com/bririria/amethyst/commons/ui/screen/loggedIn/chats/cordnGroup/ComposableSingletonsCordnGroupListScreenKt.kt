/*
 * Holds three fixed icon lambdas, each drawing one MaterialSymbols icon whose content description
 * comes from a string resource. As object vals, each is built once on first use of the object and
 * reused afterwards.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_groups_manage
import com.bririria.amethyst.commons.resources.cordn_groups_start
import com.bririria.amethyst.commons.resources.cordn_invitations_title
import com.bririria.amethyst.commons.ui.stringRes

// Shared composable lambdas used by the group list screen.
internal object ComposableSingletonsCordnGroupListScreenKt {
    internal val `lambda$-2078931961`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.Dns,
            stringRes(Res.string.cordn_groups_manage),
            modifier = Modifier.size(22.dp),
        )
    }

    /**
     * This icon is 24dp, slightly larger than the 22dp icons on either side of it.
     */
    internal val `lambda$-1594295130`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.Add,
            stringRes(Res.string.cordn_groups_start),
            modifier = Modifier.size(24.dp),
        )
    }

    internal val `lambda$569020830`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.MoveToInbox,
            stringRes(Res.string.cordn_invitations_title),
            modifier = Modifier.size(22.dp),
        )
    }
}
