/*
 * Keeps five fixed pieces of UI as stored composable lambdas. Two are add icons whose
 * accessibility text comes from localized strings: one is 24dp with the default tint, the other
 * 22dp with the primary tint. Two are full-width body texts in onSurfaceVariant for lazy-list
 * items: a loading message with 24dp padding on all sides, and an empty-DMs message with 16dp
 * horizontal and 12dp vertical padding. The last is a plain text label for row content.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.buzz_dm_new
import com.bririria.amethyst.commons.resources.buzz_dm_section_empty
import com.bririria.amethyst.commons.resources.buzz_import_loading
import com.bririria.amethyst.commons.resources.relay_group_create_title
import com.bririria.amethyst.commons.resources.relay_tor_clearnet_action
import com.bririria.amethyst.commons.ui.stringRes

/**
 * The lambdas read only global resources and the theme, so each val holds one shared instance
 * created on first access. Callers can pass the same value wherever a matching slot is expected.
 * The receiver types decide where each one fits: LazyItemScope lambdas go only inside lazy-list
 * item content, and the RowScope label only into a row-scoped slot.
 */
object `ComposableSingletons$RelayGroupChannelListScreenKt` {
    /** "Create group" add icon. */
    internal val `lambda$1644022939`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.Add,
            stringRes(Res.string.relay_group_create_title),
            modifier = Modifier.size(24.dp)
        )
    }

    /** Loading text shown while the import is in progress. */
    internal val `lambda$52829216`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringRes(Res.string.buzz_import_loading),
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /** "New DM" add icon, tinted with the primary color. */
    internal val `lambda$-1480880701`: @Composable () -> Unit = {
        Icon(
            MaterialSymbols.Add,
            stringRes(Res.string.buzz_dm_new),
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /** Empty-state text for the DMs section. */
    internal val `lambda$-2019838296`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringRes(Res.string.buzz_dm_section_empty),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /** Label of the "use clearnet" button. */
    internal val `lambda$-814293700`: @Composable RowScope.() -> Unit = {
        Text(stringRes(Res.string.relay_tor_clearnet_action))
    }
}
