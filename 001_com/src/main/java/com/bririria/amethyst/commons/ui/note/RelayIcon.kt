/*
 * This draws a relay's round icon. Any missing or failed picture falls back to a robohash. A hover
 * tooltip with the ping time is added only when a ping was measured.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.bririria.amethyst.commons.ui.components.HoverTooltip
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage

/**
 * A relay's round icon: its NIP-11 [iconUrl], or a robohash of [displayUrl] when it has none, when
 * [loadProfilePicture] is off or when the picture fails. A measured [pingInMs] (above 0) shows
 * as "N ms" while the pointer rests on the icon; 0 or less is not measured and shows nothing.
 */
@Composable
fun RenderRelayIcon(
    displayUrl: String,
    iconUrl: String?,
    loadProfilePicture: Boolean,
    loadRobohash: Boolean,
    pingInMs: Long,
    iconModifier: Modifier,
) {
    // The image is held in a lambda so that the tooltip path and the plain path draw the same
    // thing.
    val icon = @Composable {
        RobohashFallbackAsyncImage(
            robot = displayUrl,
            model = iconUrl?.takeIf { it.isNotBlank() },
            contentDescription = displayUrl,
            modifier = iconModifier.clip(CircleShape),
            loadProfilePicture = loadProfilePicture,
            loadRobohash = loadRobohash,
        )
    }
    // For example, a pingInMs of 85 shows "85 ms" on hover, while 0 draws the bare icon.
    if (pingInMs > 0) HoverTooltip("$pingInMs ms", icon) else icon()
}
