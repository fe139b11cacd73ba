/*
 * Holds reusable composable content for an emoji import dialog. Three row-scoped lambdas supply
 * the done, choose files and cancel labels. A fourth draws a circular hero badge for a HeroKind.
 * The badge reads the theme colors, picks a symbol and a container and content color pair, then
 * springs its scale from 0.6 to 1.0 once when it enters composition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.display

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.emoji_import_choose_files
import com.bririria.amethyst.commons.resources.emoji_import_done
import com.bririria.amethyst.commons.ui.stringRes

object `ComposableSingletons$ImportEmojisDialogKt` {
    internal val `lambda$1355628564`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringRes(
                Res.string.emoji_import_done
            )
        )
    }
    /**
     * The icon has a null content description because the text after it already names the action.
     * The 8dp spacer keeps the icon apart from the label.
     */
    internal val `lambda$245180660`: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            symbol = MaterialSymbols.Upload,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringRes(
                Res.string.emoji_import_choose_files
            )
        )
    }
    internal val `lambda$33366571`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringRes(
                Res.string.cancel
            )
        )
    }
    internal val `lambda$_1194157061`: @Composable (HeroKind) -> Unit = @Composable { kind: HeroKind ->
        val scheme = MaterialTheme.colorScheme
        // IMPORT and SUCCESS share the primary container colors and differ only in symbol.
        // NOTHING_ADDED switches to the error colors.
        val (symbol, container, content) = when (kind) {
            HeroKind.IMPORT -> Triple(MaterialSymbols.AddReaction, scheme.primaryContainer, scheme.onPrimaryContainer)
            HeroKind.SUCCESS -> Triple(MaterialSymbols.AutoAwesome, scheme.primaryContainer, scheme.onPrimaryContainer)
            HeroKind.NOTHING_ADDED -> Triple(MaterialSymbols.ErrorOutline, scheme.errorContainer, scheme.onErrorContainer)
        }
        // remember keeps one Animatable across recompositions, so the scale is not reset to 0.6
        // each time.
        val pop = remember {
            Animatable(0.6f)
        }
        // The Unit key runs the animation once per entry into composition. A damping ratio of 0.5
        // is underdamped, so the scale overshoots past 1.0 before settling.
        LaunchedEffect(Unit) {
            pop.animateTo(1.0f, spring(dampingRatio = 0.5f, stiffness = 200.0f))
        }
        Box(
            modifier = Modifier
                .size(56.dp)
                .graphicsLayer {
                    // Because pop.value is read inside the graphicsLayer block, each animation
                    // frame updates the layer without recomposing. The layer sits before clip and
                    // background, so the whole circle scales.
                    scaleX = pop.value
                    scaleY = pop.value
                }
                .clip(CircleShape)
                .background(container),
            contentAlignment = Alignment.Center
        ) {
            // The icon is tinted with the content color that pairs with the container. At 30dp it
            // sits centered inside the 56dp circle.
            Icon(
                symbol = symbol,
                modifier = Modifier.size(30.dp),
                contentDescription = null,
                tint = content
            )
        }
    }
}
