/*
 * Opens a native AWT load dialog once, off the main thread, and reports the chosen file wrapped as
 * SelectedMedia, or null.
 */
package com.bririria.amethyst.commons.ui.actions.uploads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Asks the user for one file with the system's file dialog (pictures only when [imagesOnly]) and
 * hands it to [onSelected], or null when the dialog is cancelled.
 */
@Composable
fun GallerySelectSingle(
    imagesOnly: Boolean,
    onSelected: (SelectedMedia?) -> Unit,
) {
    LaunchedEffect(Unit) {
        val file =
            withContext(Dispatchers.IO) {
                val dialog = FileDialog(null as Frame?, "Choose a file", FileDialog.LOAD)
                if (imagesOnly) dialog.setFilenameFilter { _, name -> SelectedMedia.mimeTypeOf(name)?.startsWith("image/") == true }
                // The dialog is modal, so showing it blocks this IO thread until the user closes
                // it, leaving the UI thread free.
                dialog.isVisible = true
                // The file name is null when the user cancels, which gives a null result.
                dialog.file?.let { File(dialog.directory, it) }
            }
        onSelected(file?.let { SelectedMedia.ofFile(it) })
    }
}
