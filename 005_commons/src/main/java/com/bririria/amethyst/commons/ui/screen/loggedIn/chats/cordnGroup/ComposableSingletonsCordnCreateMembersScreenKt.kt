/*
 * Holds six fixed composable lambdas, each drawing one small piece of member-editing UI from a
 * string resource: plain labels, a muted note, person remove and add icons, and a done label.
 * Because they are vals on an object, each lambda is created once when the object is first used
 * and the same instance is reused afterwards. The strings are looked up through stringRes inside
 * the lambda body, so they are read when the lambda runs, not when it is created.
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

// Shared composable lambdas used by the member-creation screen.
internal object ComposableSingletonsCordnCreateMembersScreenKt {
    /**
     * Plain label with default text style; the same resource also serves as the content
     * description of the add icon further down.
     */
    internal val `lambda$-389653949`: @Composable () -> Unit = {
        Text(stringRes(Res.string.cordn_create_add_member))
    }

    internal val `lambda$752693636`: @Composable () -> Unit = {
        Text(stringRes(Res.string.cordn_info_add_member_placeholder))
    }

    /**
     * The onSurfaceVariant colour and bodySmall style make this note quieter than the plain labels
     * above, with 16dp padding on the sides and 8dp above and below.
     */
    internal val `lambda$1613958311`: @Composable () -> Unit = {
        Text(
            stringRes(Res.string.cordn_info_add_member_none),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Fixed at 20dp and tinted onSurfaceVariant, while the add icon below keeps its default size
     * and uses the primary tint, so the two actions look different.
     */
    internal val `lambda$-1773146806`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.PersonRemove,
            stringRes(Res.string.cordn_info_remove_member),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val `lambda$1079648367`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.PersonAdd,
            stringRes(Res.string.cordn_create_add_member),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The RowScope receiver means this lambda can only be called where a RowScope is in scope,
     * unlike the other five, which take no receiver.
     */
    internal val `lambda$1475307053`: @Composable RowScope.() -> Unit = {
        Text(stringRes(Res.string.cordn_create_people_done))
    }
}
