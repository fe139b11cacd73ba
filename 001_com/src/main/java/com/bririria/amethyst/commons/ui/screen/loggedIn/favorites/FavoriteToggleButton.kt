/*
 * Renders a star button that adds an app to, or removes it from, the shared favorites store, keyed
 * by its coordinate. A per-id boolean flow is derived from the store's favorites list and
 * collected with lifecycle awareness. The click handler then calls remove or add on that same
 * store, depending on the collected state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.favorites

import com.bririria.amethyst.commons.icons.symbols.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.favorite_app_add
import com.bririria.amethyst.commons.resources.favorite_app_remove
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.quartz.utils.TimeUtils

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Composable
fun FavoriteToggleButton(
    coordinate: String,
    label: String,
    iconUrl: String? = null,
) {
    val favoriteApps = LocalAppServices.current.favoriteApps
    // Membership checks and removal match on this prefixed string; for example, coordinate "abc"
    // gives "nostr:abc".
    val id = "nostr:$coordinate"
    // distinctUntilChanged so changes to other favorites don't trigger recomposition.
    val isFavoriteFlow =
        remember(favoriteApps, id) {
            favoriteApps.favorites
                .map { ff -> ff.any { it.id == id } }
                .distinctUntilChanged()
        }
    // Seeded from the store's current value, so the first frame already shows the right icon
    // instead of a default.
    val isFavorite by isFavoriteFlow.collectAsStateWithLifecycle(
        initialValue = favoriteApps.favorites.value.any { it.id == id },
    )

    IconButton(
        onClick = {
            if (isFavorite) {
                favoriteApps.remove(id)
            } else {
                // The entry is stamped with the current time in milliseconds at the moment of the
                // click.
                favoriteApps.add(
                    FavoriteApp.NostrApp(
                        coordinate = coordinate,
                        name = label,
                        addedAt = TimeUtils.nowMillis(),
                        iconUrl = iconUrl,
                    ),
                )
            }
        },
    ) {
        // Icon, description and tint all follow isFavorite; the description names the action that
        // a click will perform.
        Icon(
            symbol = if (isFavorite) MaterialSymbols.Star else MaterialSymbols.StarBorder,
            contentDescription =
                stringRes(
                    if (isFavorite) Res.string.favorite_app_remove else Res.string.favorite_app_add,
                ),
            tint = if (isFavorite) MaterialTheme.colorScheme.primary else LocalContentColor.current,
        )
    }
}
