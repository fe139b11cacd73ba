/*
 * Stores three ready-made composable values, one per relay category header, each calling
 * SettingsCategory with a title resource, an explainer resource and a padding modifier. They share
 * no state and need no call order, so a lazy list can hand any of them to an item as its content.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.profile.relays

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.private_inbox_section
import com.bririria.amethyst.commons.resources.private_inbox_section_explainer_profile
import com.bririria.amethyst.commons.resources.public_home_section
import com.bririria.amethyst.commons.resources.public_home_section_explainer_profile
import com.bririria.amethyst.commons.resources.public_notif_section
import com.bririria.amethyst.commons.resources.public_notif_section_explainer_profile
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.SettingsCategory

// Section headers shown as list items in the relay feed
object `ComposableSingletons$RelayFeedViewKt` {
    /**
     * Public home header, with 10dp on start, top and end and 8dp below.
     */
    internal val `lambda$_794970855`: @Composable LazyItemScope.() -> Unit = {
        SettingsCategory(
            Res.string.public_home_section,
            Res.string.public_home_section_explainer_profile,
            Modifier.padding(10.dp, 10.dp, 10.dp, 8.dp)
        )
    }

    /**
     * Public notification header; its 24dp top padding, against 10dp for the home header, leaves a
     * wider gap above it.
     */
    internal val `lambda$_1259012670`: @Composable LazyItemScope.() -> Unit = {
        SettingsCategory(
            Res.string.public_notif_section,
            Res.string.public_notif_section_explainer_profile,
            Modifier.padding(10.dp, 24.dp, 10.dp, 8.dp)
        )
    }

    /**
     * Private inbox header, padded the same as the notification header: 10dp sides, 24dp top, 8dp
     * bottom.
     */
    internal val `lambda$_665523999`: @Composable LazyItemScope.() -> Unit = {
        SettingsCategory(
            Res.string.private_inbox_section,
            Res.string.private_inbox_section_explainer_profile,
            Modifier.padding(10.dp, 24.dp, 10.dp, 8.dp)
        )
    }
}
