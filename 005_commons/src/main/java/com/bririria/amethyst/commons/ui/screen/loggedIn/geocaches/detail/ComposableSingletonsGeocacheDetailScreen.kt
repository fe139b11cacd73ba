/*
 * Supplies ready-made composable slot content for the geocache detail screen: the top-bar title
 * and back icon, the map preview, button contents and status notices. Each visible text is looked
 * up through stringRes from Res.string entries; the first-to-find strip also puts an emoji and two
 * spaces before its text. The map lambda takes six values by position (latitude, longitude, pin
 * color, pin emoji, pin alpha, aspect ratio) and passes them by name to LocationPreviewMap, so
 * callers must follow the lambda's order. RowScope and ColumnScope lambdas can only be invoked
 * inside a matching Row or Column receiver, such as a button's content. Because each value is a
 * top-level val, every caller shares one instance.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.geocaches.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.geocache_archived_notice
import com.bririria.amethyst.commons.resources.geocache_didnt_find_it
import com.bririria.amethyst.commons.resources.geocache_ftf_available
import com.bririria.amethyst.commons.resources.geocache_i_found_it
import com.bririria.amethyst.commons.resources.geocache_navigate
import com.bririria.amethyst.commons.resources.route_geocache_detail
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.platform.LocationPreviewMap

/**
 * Title slot content: a plain Text showing the route_geocache_detail string. It sets no style,
 * color or overflow handling, so it takes whatever text style its caller provides.
 */
internal val lambda343165340: @Composable () -> Unit =
    {
        Text(text = stringRes(Res.string.route_geocache_detail))
    }

/** Back-arrow navigation icon. */
internal val lambda1112458492: @Composable () -> Unit =
    {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.arrowBack,
            contentDescription = stringRes(Res.string.back),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

/** Map slot: delegates to LocationPreviewMap. */
internal val lambda176010184: @Composable (Double, Double, Color, String, Float, Float) -> Unit =
    { latitude: Double, longitude: Double, pinColor: Color, pinEmoji: String, pinAlpha: Float, aspectRatio: Float ->
        LocationPreviewMap(
            latitude = latitude,
            longitude = longitude,
            aspectRatio = aspectRatio,
            pinColor = pinColor,
            pinEmoji = pinEmoji,
            pinAlpha = pinAlpha,
        )
    }

/** "Navigate" button content: primary-tinted location icon + label. */
internal val lambda2104601189: @Composable RowScope.() -> Unit =
    {
        Icon(
            symbol = MaterialSymbols.myLocation,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(6.dp))
        Text(text = stringRes(Res.string.geocache_navigate))
    }

/** Archived cache notice strip. */
internal val lambda1245756691: @Composable ColumnScope.() -> Unit =
    {
        StatusStrip(text = stringRes(Res.string.geocache_archived_notice))
    }

/** First-to-find available notice strip. */
internal val lambda1834524187: @Composable ColumnScope.() -> Unit =
    {
        StatusStrip(text = "\uD83E\uDD47  " + stringRes(Res.string.geocache_ftf_available))
    }

/** Label for the "I found it" button. */
internal val lambdaNeg2006614819: @Composable RowScope.() -> Unit =
    {
        Text(text = stringRes(Res.string.geocache_i_found_it))
    }

/** Label for the outlined "didn't find it" button. */
internal val lambdaNeg52678689: @Composable RowScope.() -> Unit =
    {
        Text(text = stringRes(Res.string.geocache_didnt_find_it))
    }
