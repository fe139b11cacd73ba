/*
 * Holds composable lambdas as object-level vals, so each is built once and the same instance can
 * be handed to every slot that uses it. Every text is resolved through stringRes when the lambda
 * composes. The add-member icon reuses the add-member string as its content description, so the
 * visible label and the spoken label come from one resource. The Done content is a RowScope
 * extension and fits only slots that supply that receiver. The other lambdas take no receiver, and
 * none of them share state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_create_add_member
import com.bririria.amethyst.commons.resources.cordn_create_people_done
import com.bririria.amethyst.commons.resources.cordn_info_add_member_none
import com.bririria.amethyst.commons.resources.cordn_info_add_member_placeholder
import com.bririria.amethyst.commons.resources.cordn_info_remove_member
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Composable lambdas used by the `CordnCreateMembersScreen.kt` screen.
 */
object ComposableSingletonsCordnCreateMembersScreen {
    /** Add-member label. */
    val lambdaCordnCreateAddMemberText: @Composable () -> Unit = @Composable {
        // No style or color is set, so the Material3 Text defaults apply and the look comes from
        // the text style and content color of the slot that hosts it.
        Text(stringRes(Res.string.cordn_create_add_member))
    }

    /** Placeholder label for the add-member field. */
    val lambdaCordnInfoAddMemberPlaceholderText: @Composable () -> Unit = @Composable {
        // Unstyled like the add-member label, so any placeholder coloring comes from the hosting
        // slot.
        Text(stringRes(Res.string.cordn_info_add_member_placeholder))
    }

    /** Empty-selection prompt — small muted line. */
    val lambdaCordnInfoAddMemberNoneText: @Composable () -> Unit = @Composable {
        // Carries its own 16dp horizontal and 8dp vertical padding, style and color, so it looks
        // the same in any host; padding added by a caller stacks on top.
        Text(
            text = stringRes(Res.string.cordn_info_add_member_none),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /** Add-member icon, tinted with the primary color. */
    val lambdaCordnCreateAddMemberIcon: @Composable () -> Unit = @Composable {
        // No size modifier is set here, unlike the 20dp remove icon below.
        Icon(
            symbol = MaterialSymbols.PersonAdd,
            contentDescription = stringRes(Res.string.cordn_create_add_member),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /** Done-button label. */
    val lambdaCordnCreatePeopleDoneRowContent: @Composable RowScope.() -> Unit = {
        Text(stringRes(Res.string.cordn_create_people_done))
    }

    /** Remove-member icon. */
    val lambdaCordnInfoRemoveMemberIcon: @Composable () -> Unit = @Composable {
        // A fixed 20dp size and muted tint make the remove action look secondary to the
        // primary-tinted add icon.
        Icon(
            symbol = MaterialSymbols.PersonRemove,
            contentDescription = stringRes(Res.string.cordn_info_remove_member),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
