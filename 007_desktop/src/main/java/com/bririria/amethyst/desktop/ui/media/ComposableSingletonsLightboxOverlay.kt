/*
 * Defines the icons and labels for the lightbox overlay as top-level composable lambdas, each
 * created once and reusable as slot content. The close, arrow and more-options icons use a fixed
 * white tint rather than a theme color, at sizes from 20dp to 48dp. The save, copy-URL and
 * open-in-browser actions each have a text label and an icon held in separate values, so a caller
 * can place them in different slots.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.close
import com.bririria.amethyst.commons.resources.lightbox_copy_url
import com.bririria.amethyst.commons.resources.lightbox_more_options
import com.bririria.amethyst.commons.resources.lightbox_open_in_browser
import com.bririria.amethyst.commons.resources.lightbox_previous
import com.bririria.amethyst.commons.resources.next
import com.bririria.amethyst.commons.resources.save
import com.bririria.amethyst.commons.ui.stringRes

internal val closeIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.Close,
            contentDescription = stringRes(Res.string.close),
            modifier = Modifier.size(32.dp),
            tint = Color.White,
        )
    }

/**
 * Uses the auto-mirrored arrow, which flips direction in right-to-left layouts, so previous and
 * next keep matching the reading order.
 */
internal val previousIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.ArrowBack,
            contentDescription = stringRes(Res.string.lightbox_previous),
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }

internal val nextIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.ArrowForward,
            contentDescription = stringRes(Res.string.next),
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }

/**
 * At 20dp this is the smallest of the white icons, compared with 32dp for close and 48dp for the
 * arrows.
 */
internal val moreOptionsIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.MoreVert,
            contentDescription = stringRes(Res.string.lightbox_more_options),
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }

internal val saveLabel: @Composable () -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.save))
    }

/**
 * A null content description gives the icon no accessibility text of its own. The words for this
 * action are in saveLabel, and the copy-URL and open-in-browser pairs below split their text and
 * icons the same way.
 */
internal val saveIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.Save,
            contentDescription = null,
        )
    }

internal val copyUrlLabel: @Composable () -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.lightbox_copy_url))
    }

internal val copyUrlIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.ContentCopy,
            contentDescription = null,
        )
    }

internal val openInBrowserLabel: @Composable () -> Unit =
    @Composable {
        Text(text = stringRes(Res.string.lightbox_open_in_browser))
    }

internal val openInBrowserIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.OpenInBrowser,
            contentDescription = null,
        )
    }
