/*
 * Composables and modifiers for desktop note media: a private full-screen PDF dialog and helpers
 * that size inline images. The dialog wraps the shared PDF viewer content and adds a button that
 * saves the document. The DimensionTag overload of inlineImageSize turns the tag into a ratio and
 * passes it to the Float overload, which sets the layout.
 */
package com.bririria.amethyst.desktop.app

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewModelScope

import com.bririria.amethyst.commons.richtext.MediaUrlPdf
import com.bririria.amethyst.commons.ui.components.pdf.PdfViewerContent
import com.bririria.amethyst.commons.ui.theme.Size5dp
import com.bririria.amethyst.commons.util.extractFilename
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.ui.media.SaveMediaAction
import com.bririria.quartz.nip94FileMetadata.tags.DimensionTag

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * Full-screen dialog showing a PDF document with a button to save it.
 */
@Composable
private fun DesktopPdfViewer(
    content: MediaUrlPdf,
    accountViewModel: AccountViewModel,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
        ) {
            PdfViewerContent(
                content = content,
                accountViewModel = accountViewModel,
                onDismiss = onDismiss,
                isFullScreen = true,
            ) {
                // Keyed on the view model and content, so the click lambda is rebuilt only when
                // either one changes.
                val onSaveClicked: () -> Unit =
                    remember(accountViewModel, content) {
                        {
                            // Runs in the view model's scope, so closing the dialog does not
                            // cancel a save that has started.
                            accountViewModel.viewModelScope.launch {
                                SaveMediaAction.saveMedia(content.url, content.url.extractFilename())
                            }
                        }
                    }

                OutlinedButton(
                    onClick = onSaveClicked,
                    colors = ButtonDefaults.outlinedButtonColors().copy(containerColor = MaterialTheme.colorScheme.background),
                    contentPadding = PaddingValues(horizontal = Size5dp),
                ) {
                    Text(
                        text = "Save",
                    )
                }
            }
        }
    }
}

/**
 * A null tag, or a tag with a zero or negative side, yields a null ratio and so the layout without
 * an aspect ratio.
 */
fun Modifier.inlineImageSize(
    dim: DimensionTag?,
    maxHeight: Dp,
): Modifier = inlineImageSize(dim.ratioOrNull(), maxHeight)

// Width-to-height ratio, or null when either dimension is missing or not positive
private fun DimensionTag?.ratioOrNull(): Float? = if (this != null && width > 0 && height > 0) width.toFloat() / height else null

fun Modifier.inlineImageSize(
    ratio: Float?,
    maxHeight: Dp,
): Modifier {
    // Zero, negative, NaN and infinite ratios all become null here. A 1920x1080 tag gives about
    // 1.78.
    val knownRatio = ratio?.takeIf { it > 0f && abs(it) <= Float.MAX_VALUE }

    return if (knownRatio != null) {
        // Width is tried first. With ratio 2, a width of 600 and a maxHeight of 200, the 300
        // height breaks the cap, so aspectRatio uses a height of 200 and a width of 400, and the
        // box is centered.
        fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .heightIn(max = maxHeight)
            .aspectRatio(knownRatio, false)
    } else {
        // With no usable ratio the content sets its own height, up to maxHeight.
        fillMaxWidth()
            .heightIn(max = maxHeight)
    }
}
