/*
 * Draws a profile picture over a seed-coloured disc that stands in for it. Without a picture, with
 * pictures turned off, or after a load error, only the disc is composed. Otherwise the disc sits
 * under the loading image, so it shows through until the image draws.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import coil3.compose.AsyncImage

/**
 * Shows the picture [model] (a URL or any model the image loader takes). Until it loads, when it
 * fails, when there is none, or when [loadProfilePicture] is off, a stand-in for the [robot] seed
 * shows instead: a plain disc whose colour follows from the seed, so the same seed always looks the
 * same. With [loadRobohash] off the disc is neutral grey.
 */
@Composable
fun RobohashFallbackAsyncImage(
    robot: String,
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    loadProfilePicture: Boolean = true,
    loadRobohash: Boolean = true,
) {
    // The error flag is keyed by the model, so a new picture gets a fresh attempt even after the
    // previous one failed.
    var failed by remember(model) { mutableStateOf(false) }
    if (model == null || !loadProfilePicture || failed) {
        RobotPlaceholder(robot, loadRobohash, contentDescription, modifier)
        return
    }
    Box(modifier) {
        // This disc carries no description, so accessibility services read the image's description
        // once instead of twice.
        RobotPlaceholder(robot, loadRobohash, null, Modifier.matchParentSize())
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
            onError = { failed = true },
        )
    }
}

@Composable
private fun RobotPlaceholder(
    robot: String,
    colored: Boolean,
    contentDescription: String?,
    modifier: Modifier,
) {
    // The colour is derived from the hash. For example, "abc" hashes to 96354, and floorMod by 360
    // gives a hue of 234. floorMod keeps negative hashes in range, so -7 gives 353. With colouring
    // off, the disc is always grey.
    val color = remember(robot, colored) { if (colored) seedColor(robot) else Color.Gray }
    Box(
        modifier
            .background(color)
            .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
    )
}

/** A mid-light colour whose hue comes from the seed's hash. */
internal fun seedColor(seed: String): Color = Color.hsl(hue = Math.floorMod(seed.hashCode(), 360).toFloat(), saturation = 0.45f, lightness = 0.55f)
