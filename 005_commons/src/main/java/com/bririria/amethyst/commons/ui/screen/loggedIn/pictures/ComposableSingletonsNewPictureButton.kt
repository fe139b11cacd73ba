/*
 * Holds four icon-only composable lambdas as top-level values, so each is created once and can be
 * passed as button content. Two take no receiver and two run in an AnimatedVisibilityScope, which
 * lets them fill slots that expect that receiver, though neither body uses the scope. Every icon
 * is tinted with the theme's onPrimary color and gets its content description through stringRes
 * during composition, so it follows the current theme.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.pictures

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.ic_compose
import com.bririria.amethyst.commons.resources.new_picture
import com.bririria.amethyst.commons.resources.take_a_picture
import com.bririria.amethyst.commons.resources.upload_image
import com.bririria.amethyst.commons.ui.painterRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.size26Modifier

/**
 * Camera symbol; its 26dp size modifier is built inside the lambda on each composition, unlike the
 * shared size26Modifier used by the last two icons.
 */
val takePictureIcon: @Composable () -> Unit = @Composable {
    Icon(
        symbol = MaterialSymbols.CameraAlt,
        contentDescription = stringRes(Res.string.take_a_picture),
        modifier = Modifier.size(26.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Same layout as the camera icon, differing only in symbol and description.
 */
val uploadImageIcon: @Composable () -> Unit = @Composable {
    Icon(
        symbol = MaterialSymbols.AddPhotoAlternate,
        contentDescription = stringRes(Res.string.upload_image),
        modifier = Modifier.size(26.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Close symbol that reuses the new_picture description string rather than a string of its own.
 */
val closeNewPictureIcon: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    Icon(
        symbol = MaterialSymbols.Close,
        contentDescription = stringRes(Res.string.new_picture),
        modifier = size26Modifier,
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Draws a drawable resource through painterRes instead of a MaterialSymbols glyph; the second
 * argument is passed through as written.
 */
val composeNewPictureIcon: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    Icon(
        painter = painterRes(Res.drawable.ic_compose, 5),
        contentDescription = stringRes(Res.string.new_picture),
        modifier = size26Modifier,
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}
