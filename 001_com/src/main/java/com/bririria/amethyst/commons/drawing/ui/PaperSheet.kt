/*
 * Builds the bottom sheet where the drawing's background is chosen from the printed paper designs
 * or from the user's pictures. All picture state lives in a PaperPicker made by
 * rememberPaperPicker, which also starts loading the saved pictures once for each picker. The
 * sheet reads the picker's saved, unsaved, loading, failed and selectedSaved values and calls its
 * choose and remove methods. Which paper is selected comes from DrawingEditorState.background.
 * Paper swatches are painted by a BackgroundPainter, and saved pictures are loaded as downscaled
 * Coil thumbnails.
 */
package com.bririria.amethyst.commons.drawing.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest

import com.bririria.amethyst.commons.drawing.DrawingBackground
import com.bririria.amethyst.commons.drawing.DrawingBackgroundStore
import com.bririria.amethyst.commons.drawing.DrawingEditorState
import com.bririria.amethyst.commons.drawing.DrawingPaper
import com.bririria.amethyst.commons.drawing.PaperPattern
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drawing_add_picture
import com.bririria.amethyst.commons.resources.drawing_background_chalkboard
import com.bririria.amethyst.commons.resources.drawing_background_dots
import com.bririria.amethyst.commons.resources.drawing_background_grid
import com.bririria.amethyst.commons.resources.drawing_background_notebook
import com.bririria.amethyst.commons.resources.drawing_background_photo
import com.bririria.amethyst.commons.resources.drawing_background_photo_failed
import com.bririria.amethyst.commons.resources.drawing_background_plain
import com.bririria.amethyst.commons.resources.drawing_background_remove
import com.bririria.amethyst.commons.resources.drawing_background_saved
import com.bririria.amethyst.commons.resources.drawing_background_sticky_mint
import com.bririria.amethyst.commons.resources.drawing_background_sticky_pink
import com.bririria.amethyst.commons.resources.drawing_background_sticky_sky
import com.bririria.amethyst.commons.resources.drawing_background_sticky_yellow
import com.bririria.amethyst.commons.resources.drawing_paper
import com.bririria.amethyst.commons.resources.drawing_your_pictures
import com.bririria.amethyst.commons.ui.stringRes

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.StringResource

/** The printed paper designs offered in the sheet, with their labels. */
val PAPERS =
    listOf(
        DrawingPaper.PLAIN to Res.string.drawing_background_plain,
        DrawingPaper.STICKY_YELLOW to Res.string.drawing_background_sticky_yellow,
        DrawingPaper.STICKY_PINK to Res.string.drawing_background_sticky_pink,
        DrawingPaper.STICKY_MINT to Res.string.drawing_background_sticky_mint,
        DrawingPaper.STICKY_SKY to Res.string.drawing_background_sticky_sky,
        DrawingPaper.NOTEBOOK to Res.string.drawing_background_notebook,
        DrawingPaper.GRID to Res.string.drawing_background_grid,
        DrawingPaper.DOTS to Res.string.drawing_background_dots,
        DrawingPaper.CHALKBOARD to Res.string.drawing_background_chalkboard,
    )

/**
 * Semi-transparent black laid over the screen behind the sheet while it is visible.
 */
private val SCRIM = Color(0x99000000)

/**
 * Width shared by every swatch and picture card. Swatch heights and the fixed swatch slot are
 * derived from it; for example, the slot is 72 × 1.25 + 6 = 96dp tall.
 */
private val CARD_WIDTH = 72.dp

/** The little tilt on sticky notes. */
private const val STICKY_TILT = -3f

/** Decode size, in pixels, for saved picture thumbnails. */
private const val THUMBNAIL_PX = 216

/** Remembers the [PaperPicker] for this editor state and background store. */
@Composable
fun rememberPaperPicker(
    state: DrawingEditorState,
    backgrounds: DrawingBackgroundStore?,
): PaperPicker {
    // Read here because the remember calculation below is not composable and cannot read
    // composition locals itself.
    val context = LocalPlatformContext.current
    // Keyed on state and backgrounds, so a new picker is built, and its saved pictures reloaded by
    // the effect below, whenever either one changes. A change of context alone keeps the old
    // picker.
    val picker = remember(state, backgrounds) { PaperPicker(state, backgrounds, context) }
    // Load the pictures saved earlier.
    LaunchedEffect(picker) { picker.reloadSaved() }
    return picker
}

/**
 * Every photo shares a single label, and a paper's label is looked up in PAPERS. Because first
 * throws when nothing matches, each DrawingPaper passed here must be listed in PAPERS.
 */
fun paperLabel(background: DrawingBackground): StringResource =
    when (background) {
        is DrawingBackground.Photo -> Res.string.drawing_background_photo
        is DrawingBackground.Paper -> PAPERS.first { it.first == background.paper }.second
    }

/**
 * Bottom sheet for choosing the drawing's background: one of the paper designs or a picture.
 * Tapping the scrim dismisses it.
 */
@Composable
fun PaperSheet(
    visible: Boolean,
    state: DrawingEditorState,
    picker: PaperPicker,
    onAddPicture: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Scope tied to this composition, used to run the picker's suspending chooseSaved and remove
    // calls from click handlers. Those calls are cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The scrim and the sheet are animated separately on the same flag: the scrim only fades,
    // while the sheet slides. The scrim is emitted first, so it lies beneath the sheet.
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        val scrimInteractions = remember { MutableInteractionSource() }
        // A null indication means tapping the scrim shows no ripple. The tap only calls onDismiss.
        Box(
            Modifier
                .fillMaxSize()
                .background(SCRIM)
                .clickable(interactionSource = scrimInteractions, indication = null, onClick = onDismiss),
        )
    }
    // Full-size box anchoring the sheet to the bottom centre of the screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The lambdas return the sheet's full height as the offset. The sheet therefore enters
        // from just below the screen edge and leaves the same way.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // Swallows taps on the sheet so they don't reach the scrim.
            val tableInteractions = remember { MutableInteractionSource() }
            // Width is capped at 640dp and fills anything narrower. The empty click handler exists
            // only to consume taps.
            val tableTaps =
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .clickable(interactionSource = tableInteractions, indication = null, onClick = {})
            // Only the top corners are rounded, since the sheet rests on the bottom edge.
            Surface(
                modifier = tableTaps,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                shadowElevation = 12.dp,
            ) {
                // Content scrolls when it is taller than the available space. The navigation-bar
                // inset is applied before the 20dp sides and 24dp bottom, so the last row clears
                // the system bar.
                Column(
                    modifier =
                        Modifier
                            .verticalScroll(rememberScrollState())
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp)
                            .padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Grip handle.
                    Box(
                        Modifier
                            .padding(vertical = 12.dp)
                            .align(Alignment.CenterHorizontally)
                            .size(width = 36.dp, height = 4.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)),
                    )
                    Text(stringRes(Res.string.drawing_paper), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    // Swatches wrap onto new rows. The 14dp vertical gap is wider than the
                    // horizontal one and leaves room under each swatch for its label.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Swatches appear in PAPERS order.
                        for ((paper, label) in PAPERS) {
                            // Keyed on the ordinal, so each slot keeps the same Paper instance
                            // across recompositions. This in turn lets PaperCard keep its
                            // remembered painter.
                            val background = remember(paper.ordinal) { DrawingBackground.Paper(paper) }
                            // A swatch is selected only when the editor's background is a Paper of
                            // the same design. A photo background selects no swatch.
                            PaperCard(
                                background = background,
                                label = stringRes(label),
                                selected = (state.background as? DrawingBackground.Paper)?.paper == paper,
                                onClick = { picker.choosePaper(paper) },
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    Text(stringRes(Res.string.drawing_your_pictures), style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(10.dp))
                    // Pictures row: the add card first, then any unsaved pick, then the saved
                    // pictures.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The unsaved card below counts as selected only while the editor holds
                        // that exact instance, since the test is ===. An equal but different
                        // object does not select it.
                        AddPictureCard(loading = picker.loading, onClick = onAddPicture)
                        // A picked picture that is not saved yet.
                        picker.unsaved?.let { unsaved ->
                            PaperCard(
                                background = unsaved,
                                label = stringRes(Res.string.drawing_background_photo),
                                selected = state.background === unsaved,
                                showLabel = false,
                                onClick = { picker.chooseUnsaved(unsaved) },
                            )
                        }
                        // One card for each saved picture, in the picker's saved order.
                        for (item in picker.saved) {
                            // Selection needs both a path match with selectedSaved and a photo
                            // background. Choosing a paper therefore unselects the card even while
                            // selectedSaved still holds its path.
                            SavedPictureCard(
                                item = item,
                                selected = picker.selectedSaved == item.path && state.background is DrawingBackground.Photo,
                                // Ignored while a picture is still loading.
                                onClick = { if (!picker.loading) scope.launch { picker.chooseSaved(item) } },
                                onRemove = { scope.launch { picker.remove(item) } },
                            )
                        }
                    }
                    // The error line is shown under the pictures for as long as the picker reports
                    // failed.
                    if (picker.failed) {
                        Spacer(Modifier.height(8.dp))
                        Text(stringRes(Res.string.drawing_background_photo_failed), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

/** One option, drawn as a selectable swatch painted with the background itself. */
@Composable
private fun PaperCard(
    background: DrawingBackground,
    label: String,
    selected: Boolean,
    showLabel: Boolean = true,
    onClick: () -> Unit,
) {
    // The painter is rebuilt only when the background key changes.
    val painter = remember(background) { BackgroundPainter(background) }
    // Null for photos, so photos are never treated as sticky notes.
    val paper = (background as? DrawingBackground.Paper)?.paper
    // Papers whose pattern is GLUE_STRIP count as sticky notes, which changes their corners, tilt
    // and shadow.
    val sticky = paper?.pattern == PaperPattern.GLUE_STRIP
    // Sticky notes get sharper corners.
    val shape = RoundedCornerShape(if (sticky) 3.dp else 10.dp)
    // Tall backgrounds are capped at 1.25 times the card width.
    val height = (CARD_WIDTH * background.aspect).coerceAtMost(CARD_WIDTH * 1.25f)
    // The column is 12dp wider than the swatch, leaving room for a tilted note and its shadow. The
    // label doubles as the content description, so the card is announced even when the label is
    // hidden.
    Column(
        modifier =
            Modifier
                .width(CARD_WIDTH + 12.dp)
                .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
                .semantics { contentDescription = label },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed-height slot so the cards line up.
        Box(modifier = Modifier.height(CARD_WIDTH * 1.25f + 6.dp), contentAlignment = Alignment.Center) {
            // Sticky notes are tilted and cast a deeper shadow.
            val elevation = if (sticky) 6.dp else 1.dp
            // The height comes from the aspect and is capped: aspect 1.0 gives 72dp, while aspect
            // 2.0 gives 144dp, capped to 90dp. Rotation comes before shadow, clip and border, so
            // all three follow the tilted shape.
            Canvas(
                Modifier
                    .size(CARD_WIDTH, height)
                    .rotate(if (sticky) STICKY_TILT else 0f)
                    .shadow(elevation, shape)
                    .clip(shape)
                    .border(selectionBorder(selected), shape),
            ) {
                // The base is drawn first so that the overlay lands on top of it.
                with(painter) { drawBase() }
                with(painter) { drawOverlay() }
            }
        }
        // Hidden for the unsaved picture, which is still announced through the semantics label
        // above.
        if (showLabel) {
            // The label may wrap to two lines and turns primary-coloured when its card is
            // selected.
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A selected card gets a 3dp primary border; any other card gets a 1dp outline. Used by both paper
 * and saved-picture cards, and composable because it reads the theme colours.
 */
@Composable
private fun selectionBorder(selected: Boolean): BorderStroke =
    if (selected) {
        BorderStroke(width = 3.dp, color = MaterialTheme.colorScheme.primary)
    } else {
        BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    }

/** Card that adds a picture; shows a spinner and is disabled while loading. */
@Composable
private fun AddPictureCard(
    loading: Boolean,
    onClick: () -> Unit,
) {
    // One string serves as both the click label and the content description.
    val label = stringRes(Res.string.drawing_add_picture)
    val shape = RoundedCornerShape(10.dp)
    // A square card whose click is disabled while loading, so repeated taps cannot start a second
    // pick.
    Box(
        modifier =
            Modifier
                .size(CARD_WIDTH)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .clickable(enabled = !loading, role = Role.Button, onClickLabel = label, onClick = onClick)
                .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces both the icon and the text.
        if (loading) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has no description because the card's own semantics already carry the
                // label.
                Icon(MaterialSymbols.AddPhotoAlternate, null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 4.dp),
                )
            }
        }
    }
}

/** A saved picture; when selected, it shows a button to remove it. */
@Composable
private fun SavedPictureCard(
    item: SavedBackground,
    selected: Boolean,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Needed to build the Coil image request below.
    val context = LocalPlatformContext.current
    val label = stringRes(Res.string.drawing_background_saved)
    val shape = RoundedCornerShape(10.dp)
    // The request is rebuilt only when the path changes. Asking for 216 pixels makes Coil decode a
    // small thumbnail instead of the full picture.
    val target = remember(item.path) { ImageRequest.Builder(context).data(item.path).size(THUMBNAIL_PX).build() }
    Box(modifier = Modifier.size(CARD_WIDTH), contentAlignment = Alignment.TopStart) {
        // Crop fills the square by trimming the longer side. Clipping comes before the border so
        // the border follows the rounded shape.
        AsyncImage(
            model = target,
            contentDescription = label,
            modifier =
                Modifier
                    .size(CARD_WIDTH)
                    .clip(shape)
                    .border(selectionBorder(selected), shape)
                    .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
            contentScale = ContentScale.Crop,
        )
        // The remove button appears only on the selected card, so a picture must be selected
        // before it can be removed.
        if (selected) {
            val remove = stringRes(Res.string.drawing_background_remove)
            // Shifted 8dp right and 8dp up so the round badge overhangs the card's top-right
            // corner. Inverse colours keep it visible over any picture.
            Row(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = (-8).dp)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.inverseSurface)
                        .clickable(role = Role.Button, onClickLabel = remove, onClick = onRemove)
                        .semantics { contentDescription = remove },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description of its own; the Row's semantics supply the remove
                // label.
                Icon(MaterialSymbols.Close, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.inverseOnSurface)
            }
        }
    }
}
