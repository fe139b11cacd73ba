/*
 * Tests how PaperPicker turns picked image bytes into the editor background, backed by a
 * DrawingBackgroundStore on a temporary folder. Each pick is decoded into a photo and saved, and
 * the saved list is ordered newest first. Repeats are bumped to the front rather than stored
 * twice, and once the list passes maxKept the oldest entry is dropped. Bytes that do not decode
 * set the failed flag, and choosing a paper replaces the photo.
 */
package com.bririria.amethyst.commons.drawing

import coil3.PlatformContext
import com.bririria.amethyst.commons.drawing.ui.PaperPicker
import com.bririria.amethyst.commons.service.image.encodeArgbAsPng
import kotlinx.coroutines.test.runTest
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PaperPickerTest {
    /**
     * Builds a 3 by 2 PNG whose six pixels all carry one ARGB color, so any pixel index from 0 to
     * 5 reads back that color.
     */
    private fun png(color: Int) = encodeArgbAsPng(IntArray(6) { color }, 3, 2)

    @Test
    fun pickedPictureBecomesTheBackgroundAndIsKeptOnceNewestFirst() = runTest {
        val state = DrawingEditorState()
        var now = 1_000L
        // Each call to nowMillis returns a larger value, starting at 1000, so every save gets its
        // own time and the newest-first order is fixed.
        val store = DrawingBackgroundStore(Files.createTempDirectory("backgrounds").toOkioPath(), maxKept = 2, nowMillis = { now++ })
        val picker = PaperPicker(state, store, PlatformContext.INSTANCE)

        picker.addPicture(png(0xFFFF0000.toInt()))
        val photo = assertIs<DrawingBackground.Photo>(state.background)
        assertEquals(0xFFFF0000.toInt(), photo.pixels[5])
        // An aspect of 2/3 is the image's height of 2 over its width of 3.
        assertEquals(2f / 3f, photo.aspect)
        assertEquals(listOf(picker.selectedSaved), picker.saved.map { it.path })

        // The same picture again is bumped, not kept twice; beyond maxKept the oldest is dropped.
        picker.addPicture(png(0xFFFF0000.toInt()))
        assertEquals(1, picker.saved.size)
        picker.addPicture(png(0xFF00FF00.toInt()))
        picker.addPicture(png(0xFF0000FF.toInt()))
        assertEquals(2, picker.saved.size)
        // Red, then green, then blue leaves two entries: red is dropped and blue, the newest, is
        // both first and selected.
        assertEquals(picker.selectedSaved, picker.saved.first().path)

        picker.addPicture("not a picture".encodeToByteArray())
        // Undecodable bytes set failed rather than throwing out of addPicture.
        assertTrue(picker.failed)
        picker.choosePaper(DrawingPaper.CHALKBOARD)
        assertEquals(DrawingBackground.Paper(DrawingPaper.CHALKBOARD), state.background)
    }
}
