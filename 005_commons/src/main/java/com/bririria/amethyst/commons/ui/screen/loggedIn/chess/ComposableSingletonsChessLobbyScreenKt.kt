/*
 * Keeps the fixed pieces of a chess lobby list as shared composable lambdas on one object. They
 * are a title, back and settings icons, dismiss and clear-all labels, an empty-state message,
 * section headings and a trailing spacer. The receiver type fixes where each lambda may run:
 * LazyItemScope ones only inside a lazy list item, RowScope ones only inside a Row, and the others
 * in any plain slot. Every heading after the first puts 16 dp of space above itself, so stacked
 * sections stay apart while the first sits flush at the top.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chess

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.dismiss
import com.bririria.amethyst.commons.resources.relay_settings
import com.bririria.amethyst.commons.resources.route_chess
import com.bririria.amethyst.commons.ui.stringRes

public object ComposableSingletonsChessLobbyScreenKt {
    /**
     * Plain title text from the route_chess string, usable in any slot since it takes no receiver.
     */
    internal val lambda_1667831846: @Composable () -> Unit =
        @Composable {
            Text(stringRes(Res.string.route_chess))
        }

    internal val lambda_1501811910: @Composable () -> Unit =
        @Composable {
            Icon(
                MaterialSymbols.AutoMirrored.arrowBack,
                stringRes(Res.string.back),
            )
        }

    internal val lambda_1101215405: @Composable () -> Unit =
        @Composable {
            Icon(
                MaterialSymbols.settings,
                stringRes(Res.string.relay_settings),
            )
        }

    /**
     * Only the dismiss label, meant as the content of a Row-based slot such as a button.
     */
    internal val lambda_1123543687: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringRes(Res.string.dismiss))
        }

    /**
     * Empty-state block with two messages 8 dp apart, then 16 dp before a refresh hint. The hint's
     * alpha of 0.6 fades the onSurfaceVariant colour further, so it reads as less important than
     * the lines above it.
     */
    internal val lambda_806296853: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(text = "No games or challenges", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            Text(text = "Create a new game to get started", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            Text(text = "Pull down to refresh", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        }

    /**
     * The first heading has no spacer above it, unlike the headings that follow, and its 8 dp
     * vertical padding sits on the text itself.
     */
    internal val lambda_751653845: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(text = "Your Games", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        }

    /**
     * Same bold titleMedium style as Your Games, with 16 dp of space above to separate it from the
     * items of the previous section.
     */
    internal val lambda_489204382: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(16.dp))
            Text(text = "Your Challenges", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        }

    internal val lambda_431222109: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(16.dp))
            Text(text = "Watching", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        }

    internal val lambda_373239836: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(16.dp))
            Text(text = "Incoming Challenges", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        }

    internal val lambda_315257563: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(16.dp))
            Text(text = "Open Challenges", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        }

    internal val lambda_257275290: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(16.dp))
            Text(text = "Live Games", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))
        }

    /**
     * Unlike the dismiss label, this text is a literal rather than a localized string resource.
     */
    internal val lambda_1090934429: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Clear all")
        }

    /**
     * Adds 80 dp of empty space as a list item of its own, so the last real entry can scroll up
     * away from the bottom edge.
     */
    internal val lambda_2079809808: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Spacer(Modifier.height(80.dp))
        }
}
