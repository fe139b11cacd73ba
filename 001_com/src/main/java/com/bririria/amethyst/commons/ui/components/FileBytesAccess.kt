/*
 * Moves whole files in and out through the AWT FileDialog. Each method shows the dialog on the
 * main dispatcher and builds a File from the chosen directory and name. The disk work then runs on
 * the IO dispatcher. A cancelled dialog makes the dialog block return null, which ends the call
 * early.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whole files in and out of the app through the system's file dialogs: [save] writes bytes where the
 * user chooses, [open] reads the file the user picks.
 */
class FileBytesAccess {
    /**
     * Asks where to save, offering [suggestedName], and writes the [bytes] there. The bytes are made
     * only once a place is chosen, so a cancelled dialog costs nothing. Returns false when the
     * dialog is cancelled. The desktop save dialog has no file-type choice, so [mimeType] only
     * names what is written.
     */
    suspend fun save(
        suggestedName: String,
        mimeType: String,
        bytes: suspend () -> ByteArray,
    ): Boolean {
        val target =
            withContext(Dispatchers.Main) {
                // The dialog has no owner frame. It is modal, so setting it visible blocks until
                // the user closes it.
                val dialog = FileDialog(null as Frame?, suggestedName, FileDialog.SAVE)
                dialog.file = suggestedName
                dialog.isVisible = true
                // Cancelling leaves file null. Both name and directory are needed to form a
                // target.
                val name = dialog.file ?: return@withContext null
                val dir = dialog.directory ?: return@withContext null
                File(dir, name)
            } ?: return false
        // bytes() runs on the caller's dispatcher, after the dialog closes. If it throws, nothing
        // is written and the exception propagates.
        val content = bytes()
        // writeBytes replaces any file already at the target.
        withContext(Dispatchers.IO) { target.writeBytes(content) }
        return true
    }

    /**
     * Lets the user pick a file and returns its bytes, or null when the dialog is cancelled. The
     * desktop open dialog offers every file, so [mimeTypes] only names what is expected.
     */
    suspend fun open(mimeTypes: List<String>): ByteArray? {
        val picked =
            withContext(Dispatchers.Main) {
                // No title is given, and no starting file is suggested.
                val dialog = FileDialog(null as Frame?, null, FileDialog.LOAD)
                dialog.isVisible = true
                val name = dialog.file ?: return@withContext null
                val dir = dialog.directory ?: return@withContext null
                File(dir, name)
            } ?: return null
        // The whole file is read into memory. Read failures propagate to the caller.
        return withContext(Dispatchers.IO) { picked.readBytes() }
    }
}

/** The [FileBytesAccess] of this composition. */
@Composable
fun rememberFileBytesAccess(): FileBytesAccess = remember { FileBytesAccess() }
