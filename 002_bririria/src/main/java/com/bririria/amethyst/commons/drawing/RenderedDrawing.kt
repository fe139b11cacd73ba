package com.bririria.amethyst.commons.drawing

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.util.platformFileSystem
import okio.Path

/**
 * The finished GIF plus its still image, wherever the renderer wrote them.
 * [delete] removes both files.
 */
@Immutable
class RenderedDrawing(
    val gif: Path,
    val still: Path,
    val width: Int,
    val height: Int,
    val blurhash: String?,
    val thumbhash: String?,
) {
    fun delete() {
        // mustExist = false means a missing file is ignored, so repeating delete is harmless.
        platformFileSystem.delete(gif, mustExist = false)
        platformFileSystem.delete(still, mustExist = false)
    }

    companion object {
        const val GIF_MIME_TYPE = "image/gif"
        const val PNG_MIME_TYPE = "image/png"
    }
}
