package com.bririria.amethyst.commons.ui.screen.loggedIn.threadview

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.thread_title
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarExtensibleWithBackButton
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip10Notes.TextNoteEvent

// Title shown in the thread screen's top bar.
internal val threadTopBarTitle: @Composable RowScope.() -> Unit = {
    Text(
        text = stringRes(Res.string.thread_title)
    )
}

/**
 * The ids above [event] in its thread, per NIP-10, root first: e-tags marked "root" and "reply";
 * without markers, the first e-tag is the root and the last one the note replied to.
 */
fun threadParentIds(event: Event): List<HexKey> {
    val eTags = event.tags.filter { it.size >= 2 && it[0] == "e" && it[1].isNotEmpty() }
    if (eTags.isEmpty()) return emptyList()
    val marked = eTags.filter { it.size >= 4 && (it[3] == "root" || it[3] == "reply") }
    val root: String
    val reply: String
    if (marked.isNotEmpty()) {
        root = marked.firstOrNull { it[3] == "root" }?.get(1) ?: marked.first()[1]
        reply = marked.firstOrNull { it[3] == "reply" }?.get(1) ?: root
    } else {
        root = eTags.first()[1]
        reply = eTags.last()[1]
    }
    return listOf(root, reply).distinct()
}

/**
 * A reply to [parent] (kind 1, NIP-10): the thread's root and [parent] as marked e-tags, and the
 * parent's author with the people it tags as p-tags.
 */
fun replyTemplate(
    content: String,
    parent: Event,
): EventTemplate<TextNoteEvent> {
    val root = threadParentIds(parent).firstOrNull() ?: parent.id
    val people = (listOf(parent.pubKey) + parent.tags.filter { it.size >= 2 && it[0] == "p" }.map { it[1] }).distinct()
    return eventTemplate(TextNoteEvent.KIND, content) {
        add(arrayOf("e", root, "", "root"))
        if (root != parent.id) add(arrayOf("e", parent.id, "", "reply"))
        people.forEach { add(arrayOf("p", it)) }
    }
}

/** The thread of the note [noteId] (routes `Route.Note` and `Route.EventRedirect`): a back bar over [ThreadFeedView]. */
@Composable
fun ThreadScreen(
    noteId: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Scaffold(
        topBar = {
            TopBarExtensibleWithBackButton(
                title = { Row { threadTopBarTitle() } },
                popBack = nav::popBack,
            )
        },
    ) { padding ->
        ThreadFeedView(noteId, accountViewModel, nav, Modifier.padding(padding))
    }
}
