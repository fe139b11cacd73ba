/*
 * Holds three fixed composable lambdas as fields of one singleton object. Each is built once, when
 * the object is first used, and every read returns that same instance. Two of them draw a lone
 * icon, a back arrow or a settings gear, in slots that take no receiver. The third fills a Row
 * with an arrow followed by a go-back label.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.go_back
import com.bririria.amethyst.commons.resources.relay_settings
import com.bririria.amethyst.commons.ui.stringRes

public object ComposableSingletonsChessGameScreenKt {
    /**
     * A back arrow whose content description comes from the localized back string, so screen
     * readers have text to announce.
     */
    internal val lambda_661416861: @Composable () -> Unit =
        @Composable {
            Icon(
                MaterialSymbols.AutoMirrored.arrowBack,
                stringRes(Res.string.back),
            )
        }

    /**
     * A settings gear labelled with the relay_settings string rather than a generic settings
     * label.
     */
    internal val lambda_1376094384: @Composable () -> Unit =
        @Composable {
            Icon(
                MaterialSymbols.settings,
                stringRes(Res.string.relay_settings),
            )
        }

    /**
     * The RowScope receiver means this can only run inside a Row, where the icon and label are
     * laid out side by side.
     */
    internal val lambda_1227368111: @Composable RowScope.() -> Unit =
        @Composable {
            // The 8 dp end padding keeps the arrow from touching the go-back label that follows it
            // in the same Row.
            Icon(
                MaterialSymbols.AutoMirrored.arrowBack,
                stringRes(Res.string.back),
                modifier = Modifier.padding(end = 8.dp),
            )
            Text(stringRes(Res.string.go_back))
        }
}
