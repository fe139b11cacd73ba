package com.bririria.amethyst.commons.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.nio.file.Files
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
                val dialog = FileDialog(null as Frame?, suggestedName, FileDialog.SAVE)
                dialog.file = suggestedName
                dialog.isVisible = true
                val name = dialog.file ?: return@withContext null
                val dir = dialog.directory ?: return@withContext null
                File(dir, name)
            } ?: return false
        val content = bytes()
        withContext(Dispatchers.IO) { target.writeBytes(content) }
        return true
    }

    /**
     * Lets the user pick a file of one of [mimeTypes] and returns its bytes, or null when the dialog
     * is cancelled. A type may be exact (`text/plain`), end in a star for a whole family (`image/`
     * then a star), or be the any-type wildcard, which offers every file.
     */
    suspend fun open(mimeTypes: List<String>): ByteArray? {
        val picked =
            withContext(Dispatchers.Main) {
                val dialog = FileDialog(null as Frame?, null, FileDialog.LOAD)
                if ("*/*" !in mimeTypes) dialog.filenameFilter = mimeFilter(mimeTypes)
                dialog.isVisible = true
                val name = dialog.file ?: return@withContext null
                val dir = dialog.directory ?: return@withContext null
                File(dir, name)
            } ?: return null
        return withContext(Dispatchers.IO) { picked.readBytes() }
    }

    /** Shows the files whose detected type matches one of [mimeTypes]; a file of unknown type is hidden. */
    private fun mimeFilter(mimeTypes: List<String>) =
        FilenameFilter { dir, name ->
            val type = Files.probeContentType(File(dir, name).toPath()) ?: return@FilenameFilter false
            mimeTypes.any { wanted ->
                if (wanted.endsWith("/*")) type.startsWith(wanted.removeSuffix("*")) else type == wanted
            }
        }
}

/** The [FileBytesAccess] of this composition. */
@Composable
fun rememberFileBytesAccess(): FileBytesAccess = remember { FileBytesAccess() }
