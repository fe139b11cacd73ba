/*
 * Holds five fixed composable lambdas for the emoji list screen: a vertical dots icon drawn inside
 * a box scope, a title line, an explainer text, a new pack label and an emoji icon. None of the
 * lambdas captures any value, so each field keeps one shared instance that any caller can reuse.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.list

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.my_emoji_list_explainer
import com.bririria.amethyst.commons.resources.my_emoji_list_title
import com.bririria.amethyst.commons.resources.new_emoji_pack
import com.bririria.amethyst.commons.ui.note.VerticalDotsIcon
import com.bririria.amethyst.commons.ui.stringRes

internal object ComposableSingletonsListOfEmojiPacksScreenKt {
    @JvmField
    @Suppress("ktlint:standard:function-naming")
    val `lambda-1`: @Composable BoxScope.() -> Unit =
        @Composable { VerticalDotsIcon() }

    /**
     * The title is capped at one line, so longer translations end in an ellipsis rather than
     * wrapping.
     */
    @JvmField
    @Suppress("ktlint:standard:function-naming")
    val `lambda-2`: @Composable () -> Unit =
        @Composable { Text(text = stringRes(resource = Res.string.my_emoji_list_title), overflow = TextOverflow.Ellipsis, maxLines = 1) }

    /**
     * The explainer gets two lines before it is cut off with an ellipsis.
     */
    @JvmField
    @Suppress("ktlint:standard:function-naming")
    val `lambda-3`: @Composable () -> Unit =
        @Composable { Text(text = stringRes(resource = Res.string.my_emoji_list_explainer), overflow = TextOverflow.Ellipsis, maxLines = 2) }

    @JvmField
    @Suppress("ktlint:standard:function-naming")
    val `lambda-4`: @Composable () -> Unit =
        @Composable { Text(text = stringRes(resource = Res.string.new_emoji_pack)) }

    @JvmField
    @Suppress("ktlint:standard:function-naming")
    val `lambda-5`: @Composable () -> Unit =
        @Composable { Icon(symbol = MaterialSymbols.EmojiEmotions, contentDescription = null) }
}
