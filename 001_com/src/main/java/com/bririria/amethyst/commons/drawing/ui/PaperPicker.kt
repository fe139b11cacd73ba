package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coil3.PlatformContext
import com.bririria.amethyst.commons.drawing.DrawingBackground
import com.bririria.amethyst.commons.drawing.DrawingBackgroundStore
import com.bririria.amethyst.commons.drawing.DrawingEditorState
import com.bririria.amethyst.commons.drawing.DrawingPaper
import com.bririria.amethyst.commons.service.image.encodeArgbAsPng
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path
import java.util.concurrent.CancellationException

/**
 * Holds the editor's background choices: the built-in papers, a picture that was not saved,
 * and the pictures kept in the [DrawingBackgroundStore] for reuse.
 *
 * Every choice is applied to the [DrawingEditorState] as it is made.
 */
class PaperPicker(
    private val state: DrawingEditorState,
    private val backgrounds: DrawingBackgroundStore?,
    private val context: PlatformContext,
) {
    /** Pictures kept in the store; empty when the editor has no store. */
    var saved by mutableStateOf<List<SavedBackground>>(emptyList())
        private set

    /** The last added picture that could not be kept in the store, or `null`. */
    var unsaved by mutableStateOf<DrawingBackground.Photo?>(null)
        private set

    /** The saved picture currently chosen, so the picker can tell which of them to highlight. */
    var selectedSaved by mutableStateOf<Path?>(null)
        private set

    /** Whether a picture is being decoded right now. */
    var loading by mutableStateOf(false)
        private set

    /** Whether the last picture given to the picker could not be read. */
    var failed by mutableStateOf(false)
        private set

    /** Reloads the saved pictures from the store. */
    suspend fun reloadSaved() {
        val store = backgrounds ?: return
        saved = store.list().map { SavedBackground(it) }
    }

    fun choosePaper(paper: DrawingPaper) {
        selectedSaved = null
        state.changeBackground(DrawingBackground.Paper(paper))
    }

    /** Makes a picture that is not in the store the background. */
    fun chooseUnsaved(photo: DrawingBackground.Photo) {
        selectedSaved = null
        state.changeBackground(photo)
    }

    suspend fun chooseSaved(item: SavedBackground) {
        val bytes = backgrounds?.read(item.path)
        // With no store, or nothing read, the background stays as it was.
        if (bytes == null) {
            failed = true
            return
        }
        // This must come after load, which has just cleared selectedSaved.
        if (load(bytes) != null) selectedSaved = item.path
    }

    /** Uses [bytes] as the background and, when there is a store, keeps it there as a PNG for reuse. */
    suspend fun addPicture(bytes: ByteArray?) {
        if (bytes == null) {
            failed = true
            return
        }
        val photo = load(bytes) ?: return
        val store = backgrounds
        if (store == null) {
            unsaved = photo
            return
        }
        try {
            // PNG encoding runs on the Default dispatcher, off the caller's thread.
            val png = withContext(Dispatchers.Default) { encodeArgbAsPng(photo.pixels, photo.width, photo.height) }
            // The path returned by the store marks the new picture as chosen.
            selectedSaved = store.save(png)
            reloadSaved()
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the coroutine still stops it instead of
            // being logged as a failed save.
            if (e is CancellationException) throw e
            // The picture is already on the canvas; only keeping a copy for later has failed.
            Log.w("PaperPicker", "Could not save the background picture", e)
            unsaved = photo
        }
    }

    suspend fun remove(item: SavedBackground) {
        backgrounds?.delete(item.path)
        // If the removed picture was the chosen one, the background falls back to plain paper so
        // no deleted path stays selected.
        if (selectedSaved == item.path) choosePaper(DrawingPaper.PLAIN)
        reloadSaved()
    }

    private suspend fun load(bytes: ByteArray): DrawingBackground.Photo? {
        loading = true
        // Each attempt starts by clearing the previous failure.
        failed = false
        val photo =
            try {
                PhotoBackgroundLoader.load(context, bytes)
            } catch (e: Exception) {
                // Cancellation is rethrown rather than turned into a failed load.
                if (e is CancellationException) throw e
                Log.w("PaperPicker", "Could not load the background picture", e)
                null
            }
        loading = false
        if (photo == null) {
            failed = true
        } else {
            // Any new picture clears the saved highlight. Callers that loaded from the store set
            // it again after this returns.
            selectedSaved = null
            state.changeBackground(photo)
        }
        return photo
    }
}
