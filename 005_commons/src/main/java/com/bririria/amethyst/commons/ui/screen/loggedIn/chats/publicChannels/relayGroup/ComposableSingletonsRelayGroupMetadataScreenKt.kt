/*
 * Holds ready-made composable content for a relay group metadata editor: text labels and hints for
 * its name, about, banner, topics and geohash fields, plus the contents of a location button, a
 * location card, a picker row and a clear-location icon. Each value is a stateless lambda that
 * reads localized strings through stringRes and colors and type styles from MaterialTheme, so it
 * follows whatever locale and theme surround it. The lambdas with a RowScope or ColumnScope
 * receiver only compile where such a scope is in hand, and the String one draws whatever name its
 * caller passes.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.relay_group_field_name
import com.bririria.amethyst.commons.resources.relay_group_field_about
import com.bririria.amethyst.commons.resources.relay_group_field_banner
import com.bririria.amethyst.commons.resources.relay_group_field_topics
import com.bririria.amethyst.commons.resources.relay_group_field_topics_hint
import com.bririria.amethyst.commons.resources.relay_group_location_manual
import com.bririria.amethyst.commons.resources.relay_group_field_geohash
import com.bririria.amethyst.commons.resources.relay_group_field_geohash_hint
import com.bririria.amethyst.commons.resources.relay_group_location_add
import com.bririria.amethyst.commons.resources.relay_group_location_add_desc
import com.bririria.amethyst.commons.resources.relay_group_location_clear
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Keeping every lambda as a val of a singleton object means each is built once, and every caller
 * gets that same instance instead of a fresh lambda on each recomposition.
 */
object `ComposableSingletons$RelayGroupMetadataScreenKt` {
    // -- set-metadata field labels --------------------------------------------
    internal val `lambda$1853388790`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_name),
        )
    }

    /**
     * Label for the group description field, one of several plain Text labels that take no
     * arguments.
     */
    internal val `lambda$-1059075219`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_about),
        )
    }

    /**
     * Label for the banner image field.
     */
    internal val `lambda$387211921`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_banner),
        )
    }

    /**
     * Fixed placeholder for the banner field; unlike its neighbours it is a literal rather than a
     * resource, so it reads the same in every locale.
     */
    internal val `lambda$-97733328`: @Composable () -> Unit = {
        Text(
            text = "https://…",
        )
    }

    /**
     * Label for the topics field.
     */
    internal val `lambda$822021448`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_topics),
        )
    }

    /**
     * Hint text shown with the topics field.
     */
    internal val `lambda$-1353894873`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_topics_hint),
        )
    }

    // Location editor sheet: "Set location manually" button
    internal val `lambda$-1184729286`: @Composable RowScope.() -> Unit = {
        Icon(
            symbol = MaterialSymbols.edit,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            stringRes(Res.string.relay_group_location_manual),
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * Label for the geohash field used by manual location entry.
     */
    internal val `lambda$-335255317`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_geohash),
        )
    }

    /**
     * Hint text shown with the geohash field.
     */
    internal val `lambda$1811311148`: @Composable () -> Unit = {
        Text(
            text = stringRes(Res.string.relay_group_field_geohash_hint),
        )
    }

    // Location card content: pin icon, "add location" title with description,
    // and a trailing arrow.
    internal val `lambda$1913795043`: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The clip comes before background so the fill is cut to a circle; with the order
            // swapped the container color would paint a full 44dp square.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                // A 24dp icon centered in the 44dp circle leaves 10dp on every side; it has no
                // description because the title beside it carries the meaning.
                Icon(
                    symbol = MaterialSymbols.locationOn,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            // weight(1f) hands this column all width left over after the fixed parts, which pushes
            // the arrow to the trailing edge. For example, a 360dp row minus 32dp padding, the
            // 44dp circle, the 16dp arrow and two 14dp gaps leaves 240dp for the text.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title line, in the larger body style.
                Text(
                    stringRes(Res.string.relay_group_location_add),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Secondary line, set smaller and in the muted variant color so it reads beneath
                // the title.
                Text(
                    stringRes(Res.string.relay_group_location_add_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Decorative trailing arrow, with no description, tinted to match the muted
            // description text.
            Icon(
                symbol = MaterialSymbols.AutoMirrored.arrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Single-line city name shown in the location picker.
    internal val `lambda$-1727467408`: @Composable (String) -> Unit = { displayName ->
        Text(
            text = displayName,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
        )
    }

    // 'Clear location' icon.
    internal val `lambda$1833233086`: @Composable () -> Unit = {
        Icon(
            symbol = MaterialSymbols.close,
            contentDescription = stringRes(Res.string.relay_group_location_clear),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
