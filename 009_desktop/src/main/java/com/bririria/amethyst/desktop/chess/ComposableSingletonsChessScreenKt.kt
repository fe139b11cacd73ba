/*
 * Supplies fixed pieces of Compose UI as stored lambdas: three small icons, short button labels
 * and bold section headers for lazy list items. Each value is a val on an object, so it is built
 * once and the same lambda instance is handed out on every use instead of being recreated during
 * recomposition. Lambdas typed on RowScope fit slots such as Material 3 button content, and those
 * typed on LazyItemScope are item content for a lazy list. Each lambda reads MaterialTheme inside
 * its body, so colours and typography follow the theme active where it is invoked.
 */
package com.bririria.amethyst.desktop.chess

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

// Shared, stateless composable lambdas used by ChessScreen.
object `ComposableSingletons$ChessScreenKt` {
    /**
     * The three icon lambdas share one look: a 20dp size and the theme's primary colour as tint.
     * Changing one without the others makes them mismatch when shown together. The content
     * description is the text that screen readers announce.
     */
    internal val `lambda$161458142`: @Composable () -> Unit =
        {
            Icon(
                symbol = MaterialSymbols.AutoMirrored.ArrowBack,
                contentDescription = "Back to list",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    internal val `lambda$242910622`: @Composable () -> Unit =
        {
            Icon(
                symbol = MaterialSymbols.Refresh,
                contentDescription = "Refresh",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    internal val `lambda$946811619`: @Composable () -> Unit =
        {
            Icon(
                symbol = MaterialSymbols.Add,
                contentDescription = "New Game",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    /**
     * Row-scoped labels like this one only emit Text, so the enclosing component supplies padding
     * and colours.
     */
    internal val `lambda$1311800837`: @Composable RowScope.() -> Unit =
        { Text("Dismiss") }

    /**
     * This header has no leading spacer, unlike the five headers after it, which each put 16dp of
     * space above the title.
     */
    internal val `lambda$-328341327`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "Your Games",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    /**
     * Spacer and Text are emitted in sequence inside one item, so the 16dp gap belongs to the same
     * list item as its header.
     */
    internal val `lambda$1821617690`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Your Challenges",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    internal val `lambda$-134529223`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Watching",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    internal val `lambda$-2090676136`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Incoming Challenges",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    internal val `lambda$248144247`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Open Challenges",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    internal val `lambda$-1708002666`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Live Games",
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    internal val `lambda$-1960136583`: @Composable RowScope.() -> Unit =
        { Text("Clear all") }

    /**
     * A bare 16dp gap as its own lazy item, which separates list content without adding a header.
     */
    internal val `lambda$1672050604`: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(16.dp)) }

    internal val `lambda$-158700571`: @Composable RowScope.() -> Unit =
        { Text("Resign") }

    internal val `lambda$167556193`: @Composable RowScope.() -> Unit =
        { Text("Leave Game") }
}
