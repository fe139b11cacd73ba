package com.bririria.amethyst.commons.ui.note.creators.uploads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.bririria.amethyst.commons.service.uploads.SelectedMedia

/**
 * The platform's attachment row of a composer: it shows the picked [media][MediaAttachmentSlot.media]
 * and lets the user add (from a file or the clipboard) or remove some, and pick the compression
 * [position]. Without a platform row, a composer attaches nothing.
 */
class MediaAttachmentSlot(
    val media: List<SelectedMedia>,
    val onMediaChange: (List<SelectedMedia>) -> Unit,
    val position: Int,
    val onPositionChange: (Int) -> Unit,
)

val LocalMediaAttachmentRow = staticCompositionLocalOf<@Composable (MediaAttachmentSlot) -> Unit> { {} }
