/*
 * Builds the composer's attachment strip from a MediaAttachmentSlot. The slot holds the list and
 * the chosen quality position, and every button hands it a whole new list through onMediaChange
 * rather than changing the list in place. Pasting and picking go through two private helpers that
 * block on the clipboard or a system file dialog and turn what they find into SelectedMedia. Each
 * attached item is shown with its own remove button, and the quality chip appears once the list is
 * non-empty.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.service.upload.AmethystTempDir
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.components.toBufferedImage
import com.bririria.amethyst.commons.ui.note.creators.uploads.MediaAttachmentSlot
import com.bririria.quartz.utils.Log
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.imageio.ImageIO

/** The composer's attachments: paste a picture from the clipboard, attach files, each picked file with its remove button, and the quality chip. */
@Composable
fun MediaAttachmentRow(slot: MediaAttachmentSlot) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A paste appends at most one item; when the clipboard holds nothing usable, pasteImage
        // returns null and onMediaChange is not called.
        IconButton(onClick = { pasteImage()?.let { slot.onMediaChange(slot.media + it) } }, content = ComposableSingletonsMediaAttachmentRow.lambda_1573570237)
        // Picked files are appended after the current ones; a cancelled dialog yields an empty
        // list, so the slot gets back an equal list.
        IconButton(onClick = { slot.onMediaChange(slot.media + pickMedia()) }, content = ComposableSingletonsMediaAttachmentRow.lambda1845513690)
        LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            itemsIndexed(slot.media) { index, media ->
                Box(Modifier.size(56.dp)) {
                    // isImage is nullable: only a definite true shows a thumbnail, and anything
                    // else, including null, falls back to the movie icon.
                    if (media.isImage == true) {
                        AsyncImage(model = media.uri.toString(), contentDescription = media.uri.file()?.name, modifier = Modifier.size(56.dp))
                    } else {
                        Icon(MaterialSymbols.Movie, contentDescription = media.uri.file()?.name, modifier = Modifier.size(40.dp).align(Alignment.Center))
                    }
                    // Removes by position, not by value: with media [a, b, a], the button on index
                    // 2 leaves [a, b], so a file attached twice loses only that copy.
                    IconButton(
                        onClick = { slot.onMediaChange(slot.media.filterIndexed { i, _ -> i != index }) },
                        modifier = Modifier.size(24.dp).align(Alignment.TopEnd),
                        content = ComposableSingletonsMediaAttachmentRow.lambda_1311573937,
                    )
                }
            }
        }
        // The quality preset is only offered when something is attached, so the chip is hidden
        // while the list is empty.
        if (slot.media.isNotEmpty()) QualitySelectorChip(slot.position, slot.onPositionChange)
        else Text("")
    }
}

/** Pictures and videos picked in the system's file dialog (several at once). Blocks until it closes, so call it on the UI thread. */
private fun pickMedia(): List<SelectedMedia> {
    val dialog = FileDialog(null as Frame?, "Attach media", FileDialog.LOAD)
    dialog.isMultipleMode = true
    dialog.isVisible = true
    // Files that are neither images nor videos are dropped silently, so picking only a text file
    // adds nothing.
    return dialog.files.orEmpty().map { SelectedMedia.ofFile(it) }.filter { it.isImage == true || it.isVideo }
}

/** The clipboard's picture (or picture file) as a PNG in the temp folder; null when it holds none. */
private fun pasteImage(): SelectedMedia? =
    try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        when {
            // A raw picture is checked before a file list, so a clipboard offering both yields the
            // picture.
            clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                val image = clipboard.getData(DataFlavor.imageFlavor) as Image
                // The picture goes to a new PNG in the app's temp folder, marked for deletion when
                // the JVM exits.
                val file = AmethystTempDir.createTempFile("amethyst_paste_", ".png").apply { deleteOnExit() }
                ImageIO.write(image.toBufferedImage(), "png", file)
                SelectedMedia.ofFile(file)
            }
            // From a copied file list only the first image is taken; non-File entries and
            // non-images are skipped, and a list with no image gives null.
            clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) ->
                (clipboard.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>().map { SelectedMedia.ofFile(it) }.firstOrNull { it.isImage == true }
            else -> null
        }
    } catch (e: Exception) {
        // Any failure, such as the clipboard being unavailable or the flavor vanishing between the
        // check and the read, is logged and treated as nothing to paste.
        Log.w("MediaAttachmentRow", "Nothing to paste", e)
        null
    }
