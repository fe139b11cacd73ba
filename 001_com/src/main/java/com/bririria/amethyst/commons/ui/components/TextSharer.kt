/*
 * Puts shared text on the AWT system clipboard and reports whether that worked, logging instead of
 * throwing when no clipboard is available. A remembered instance is offered for composables.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.quartz.utils.Log
import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Shares text with other apps. The JVM has no system share sheet, so sharing puts the text on the
 * system clipboard, from where the user pastes it wherever it should go.
 */
class TextSharer {
    /**
     * Shares [text]. [subject] (a subject line, for targets such as mail) and [title] (the heading
     * of a share sheet) have nowhere to go on the clipboard, which holds the text alone.
     * Returns false when the clipboard can't be reached.
     */
    fun share(
        text: String,
        subject: String?,
        title: String,
    ): Boolean =
        try {
            // The same StringSelection serves as contents and owner, and the null owner means no
            // lost-ownership callback is registered.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            true
        } catch (e: IllegalStateException) {
            // Another application holds the clipboard at the moment.
            Log.w("TextSharer", "Clipboard unavailable", e)
            false
        } catch (e: HeadlessException) {
            // A headless JVM has no clipboard at all, so sharing always returns false there.
            Log.w("TextSharer", "No clipboard in a headless JVM", e)
            false
        }
}

/** The [TextSharer] of this composition. */
@Composable
fun rememberTextSharer(): TextSharer = remember { TextSharer() }
