/*
 * Composable pieces for the minichat screen: a one-line title, back and open-channel icons with
 * localized descriptions, a send-image title, and a reply prompt, each resolving its string
 * resource through stringRes when it composes.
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

@Composable
internal fun MinichatTitle() {
    // maxLines = 1 keeps the title on one line, so a long translation cannot make the bar taller.
    Text(stringRes(Res.string.chat_minichat_title), maxLines = 1)
}

@Composable
internal fun MinichatBackIcon() {
    // The AutoMirrored symbol flips the arrow in right-to-left layouts.
    Icon(MaterialSymbols.AutoMirrored.ArrowBack, stringRes(Res.string.back))
}

@Composable
internal fun MinichatOpenChannelIcon() {
    Icon(MaterialSymbols.Forum, stringRes(Res.string.concord_open_channel))
}

@Composable
internal fun MinichatSendImageTitle() {
    Text(stringRes(Res.string.chat_send_image_title))
}

@Composable
internal fun MinichatReplyHereText() {
    Text(
        text = stringRes(Res.string.reply_here),
        color = MaterialTheme.colorScheme.placeholderText,
    )
}
