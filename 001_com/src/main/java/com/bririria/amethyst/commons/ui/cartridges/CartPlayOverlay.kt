package com.bririria.amethyst.commons.ui.cartridges

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.cartridges.CartDetector
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cart_play
import com.bririria.amethyst.commons.resources.cart_play_description
import com.bririria.amethyst.commons.richtext.MediaUrlImage
import com.bririria.amethyst.commons.service.BlossomServerFinder
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nipB7Blossom.BlossomUri

/**
 * A "play" badge drawn over an image that is recognized as a game cartridge.
 *
 * Tapping the badge opens the cartridge player dialog.
 *
 * Detection first asks [CartDetector] whether the URL is already known. Otherwise the
 * cartridge shape is probed (see [CartDetector.hasCartShape]), but only when the image
 * declares a dimension or images are auto-shown.
 */
@Composable
fun CartPlayOverlay(
    content: MediaUrlImage,
    accountViewModel: AccountViewModel,
    modifier: Modifier = Modifier,
) {
    // Blossom content is resolved to a real server URL before it can be checked or played.
    val blossomUri = remember(content.url) {
        if (content.url.startsWith("blossom:")) BlossomUri.parse(content.url) else null
    }
    // While a blossom URL is still being resolved this is null and nothing is drawn; the badge
    // appears once a server URL is known.
    val playUrl =
        if (blossomUri != null) {
            rememberBlossomServerUrl(content.url)
        } else {
            content.url
        } ?: return

    val mayProbe = content.dim != null || accountViewModel.settings.showImages()
    val known = CartDetector.known(playUrl)
    val isCart by produceState(
        initialValue = known,
        key1 = playUrl,
        key2 = mayProbe,
    ) {
        // A result already known from CartDetector.known skips the probe. Without permission to
        // probe, the value stays null.
        value = known
        if (value == null && mayProbe) {
            value =
                CartDetector.hasCartShape(
                    playUrl,
                    content.dim,
                    accountViewModel.httpClientBuilder,
                )
        }
    }
    // Both null (unknown or not probed) and false hide the badge.
    if (isCart != true) return

    // Saveable so an open player survives configuration changes. Keyed on playUrl so a different
    // cartridge starts closed.
    var playing by rememberSaveable(playUrl) { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        PlayButton(onClick = { playing = true })
    }
    if (playing) {
        // The declared hash of the content, else the sha256 of the blossom URI.
        val pinnedSha256 = content.hash ?: blossomUri?.sha256
        // The dismiss callback closes the dialog by clearing playing.
        CartPlayerDialog(playUrl, pinnedSha256, accountViewModel) { playing = false }
    }
}

/**
 * Resolves a `blossom:` URL to a real media-server URL through the injected
 * [BlossomServerFinder], using its cache first and searching for a server only when
 * nothing is cached. Null while resolving.
 */
@Composable
private fun rememberBlossomServerUrl(blossomUrl: String): String? {
    val serverFinder = LocalAppServices.current.blossomServerFinder
    val cached = serverFinder.cachedServerUrl(blossomUrl)
    return produceState(initialValue = cached, key1 = blossomUrl, key2 = serverFinder) {
        // A cached server URL skips the search. Otherwise the value stays null until findServerUrl
        // returns.
        value = cached
        if (value == null) {
            value = serverFinder.findServerUrl(blossomUrl)
        }
    }.value
}

@Composable
private fun PlayButton(onClick: () -> Unit) {
    val description = stringRes(Res.string.cart_play_description)
    Button(
        onClick = onClick,
        modifier =
            Modifier.semantics {
                // The button's accessible label comes from here, since the icon below has none.
                contentDescription = description
            },
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Color.Black.copy(alpha = 0.7f),
                contentColor = Color.White,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Decorative only: the button's semantics and the text already describe the action.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
            )
            Spacer(Modifier.width(4.dp))
            Text(stringRes(Res.string.cart_play))
        }
    }
}
