/*
 * Moves plain text between the app and the system clipboard by way of AWT transferables: setText
 * wraps the string in a StringSelection, and getText gives null at each step where no string can
 * be had.
 */
package com.bririria.amethyst.commons.ui.components.util

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.asAwtTransferable
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/** Puts [text] on the clipboard as plain text. */
suspend fun Clipboard.setText(text: String) {
    setClipEntry(ClipEntry(StringSelection(text)))
}

/** The clipboard's plain text, or null when it holds none. */
suspend fun Clipboard.getText(): String? {
    val transferable = getClipEntry()?.asAwtTransferable ?: return null
    if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return null
    // The as? cast turns transfer data of any other type into null instead of an exception.
    return transferable.getTransferData(DataFlavor.stringFlavor) as? String
}
