/*
 * Holds fixed composable lambdas for the minichat screen's title, its back and open-channel icons,
 * the send-image title and the reply placeholder. None of these lambdas captures outside values,
 * so each one exists as a single instance and can be passed as a slot wherever that piece is
 * needed. Each one resolves its text through stringRes when it is composed.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.chat_minichat_title
import com.bririria.amethyst.commons.resources.chat_send_image_title
import com.bririria.amethyst.commons.resources.concord_open_channel
import com.bririria.amethyst.commons.resources.reply_here
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.placeholderText

// Shared composable lambdas of the minichat screen that capture nothing
object ComposableSingletonsMinichatScreen {
    /**
     * The title is limited to one line.
     */
    internal val minichatTitle: @Composable () -> Unit = {
        Text(stringRes(Res.string.chat_minichat_title), maxLines = 1)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(MaterialSymbols.AutoMirrored.arrowBack, stringRes(Res.string.back))
    }

    internal val openChannelIcon: @Composable () -> Unit = {
        Icon(MaterialSymbols.forum, stringRes(Res.string.concord_open_channel))
    }

    internal val sendImageTitle: @Composable () -> Unit = {
        Text(stringRes(Res.string.chat_send_image_title))
    }

    /**
     * The placeholder colour comes from the theme's placeholderText colour rather than the default
     * text colour.
     */
    internal val replyPlaceholder: @Composable () -> Unit = {
        Text(
            stringRes(Res.string.reply_here),
            color = MaterialTheme.colorScheme.placeholderText,
        )
    }
}
