package com.bririria.amethyst.commons.ui.screen.loggedIn.threadview

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.reply_here
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.placeholderText

// Shows a body preview in placeholder color, cut to two lines.
internal val placeholderBodyText: @Composable (String) -> Unit = {
    body ->
    Text(
        text = body,
        color = MaterialTheme.colorScheme.placeholderText,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// Placeholder text for the reply input.
internal val replyHerePlaceholder: @Composable () -> Unit = {
    Text(stringRes(Res.string.reply_here), color = MaterialTheme.colorScheme.placeholderText)
}
