/*
 * Draws the text of a note in a box, using the same card text renderer as text-note cards. The
 * note is looked up or created in the cache by id, and the content, background colour, quote depth
 * and preview flag are passed through.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.bririria.amethyst.commons.model.ImmutableListOfLists
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.types.KindCardText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * The text of the event [id] as the note card shows a text note's ([KindCardText]): the content,
 * then its pictures, videos and sounds where [canPreview] allows.
 */
@Composable
fun TranslatableRichTextViewer(
    content: String,
    canPreview: Boolean,
    quotesLeft: Int,
    modifier: Modifier = Modifier,
    tags: ImmutableListOfLists<String>,
    backgroundColor: MutableState<Color>,
    id: String,
    callbackUri: String? = null,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Box(modifier) {
        // getOrCreateNote makes sure a note object exists for the id, so the renderer always
        // receives a non-null note even when the event is not yet cached.
        KindCardText(LocalCache.getOrCreateNote(id), content, backgroundColor, accountViewModel, nav, quotesLeft, canPreview = canPreview)
    }
}
