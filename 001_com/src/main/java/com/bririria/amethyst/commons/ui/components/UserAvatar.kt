package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/** A round profile picture of [size]; the user's robot stands in while [pictureUrl] is missing or fails. */
@Composable
fun UserAvatar(
    userHex: String,
    pictureUrl: String?,
    size: Dp,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // The size is applied before the clip, so both the picture and the fallback disc are cut to
    // the same circle.
    RobohashFallbackAsyncImage(
        robot = userHex,
        model = pictureUrl,
        contentDescription = contentDescription,
        modifier = modifier.size(size).clip(CircleShape),
    )
}
