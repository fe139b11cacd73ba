/*
 * Shows a blocking save dialog prefilled with a suggested name and turns the chosen directory and
 * name into a File.
 */
package com.bririria.amethyst.desktop.ui.media

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Asks the user where to save, offering [defaultName]; null when the dialog is cancelled. Blocks
 * until the dialog closes, so call it on the UI thread.
 */
internal fun pickSaveFile(defaultName: String): File? {
    val dialog = FileDialog(null as Frame?, "Save media", FileDialog.SAVE)
    dialog.file = defaultName
    dialog.isVisible = true
    // AWT leaves the file null when the dialog is cancelled, so either part missing means no
    // choice.
    val name = dialog.file ?: return null
    val dir = dialog.directory ?: return null
    return File(dir, name)
}
