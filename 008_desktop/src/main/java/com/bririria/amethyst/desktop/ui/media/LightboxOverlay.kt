/*
 * Draws the full-window picture viewer as one stack: a dark backdrop that takes the keys, the
 * zoomable picture, edge buttons, and a top row with the counter, the menu and close. Each move
 * writes a new LightboxState through setLightboxState, and clearing the state to null is what
 * removes the overlay. Closing goes through the zoom transition, whose last lambda is the one
 * place here that clears the state. While composed, the overlay raises the immersive flag and,
 * given a window, enters fullscreen.
 */
package com.bririria.amethyst.desktop.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.components.LocalZoomSourceGroup
import com.bririria.amethyst.commons.ui.components.rememberZoomTransition
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.components.zoomSourceFor
import com.bririria.amethyst.commons.ui.components.zoomTransitionContainer
import com.bririria.amethyst.commons.ui.components.zoomTransitionLayer
import com.bririria.amethyst.desktop.ui.LightboxState
import com.bririria.amethyst.desktop.ui.setLightboxState
import kotlinx.coroutines.launch

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

// ── Close ──
private val closeIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.Close,
        contentDescription = "Close",
        modifier = Modifier.size(32.dp),
        tint = Color.White,
    )
}

// ── Navigation ──
private val previousIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.AutoMirrored.ArrowBack,
        contentDescription = "Previous",
        modifier = Modifier.size(48.dp),
        tint = Color.White,
    )
}
private val nextIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.AutoMirrored.ArrowForward,
        contentDescription = "Next",
        modifier = Modifier.size(48.dp),
        tint = Color.White,
    )
}

// ── Overflow menu ──
private val moreOptionsIcon: @Composable () -> Unit = {
    Icon(
        symbol = MaterialSymbols.MoreVert,
        contentDescription = "More options",
        modifier = Modifier.size(20.dp),
        tint = Color.White,
    )
}
/**
 * Labels and icons for the menu items; the icons have no description since the label beside each
 * one names it.
 */
internal val saveLabel: @Composable () -> Unit = { Text("Save") }
internal val saveIcon: @Composable () -> Unit = { Icon(MaterialSymbols.Save, contentDescription = null) }
internal val copyUrlLabel: @Composable () -> Unit = { Text("Copy URL") }
internal val copyContentIcon: @Composable () -> Unit = { Icon(MaterialSymbols.ContentCopy, contentDescription = null) }
internal val openInBrowserLabel: @Composable () -> Unit = { Text("Open in Browser") }
internal val openInBrowserIcon: @Composable () -> Unit = { Icon(MaterialSymbols.OpenInBrowser, contentDescription = null) }

/**
 * The pictures of a note over the whole window, while [lightboxState] is set: the one on show,
 * zoomable ([ZoomableImage]), previous and next (buttons, arrow keys), close (button, Escape), and
 * the ⋮ menu: Save (to the file the user picks), Copy URL, Open in Browser. It takes the window's
 * keys and enters immersive fullscreen while shown.
 */
@Composable
fun LightboxOverlay(lightboxState: MutableState<LightboxState?>) {
    // With no state nothing is composed, so when the state turns null the effects below leave
    // composition and their disposables run.
    val state = lightboxState.value ?: return
    // index must lie within urls; go keeps it there.
    val url = state.urls[state.index]
    // Save and copy run in this scope, which is cancelled when the overlay leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val focusRequester = remember { FocusRequester() }
    var menuOpen by remember { mutableStateOf(false) }
    // Opens from the note's picture and closes back into the one shown, where it is on screen.
    val zoomSources = LocalZoomSourceGroup.current
    val transition = rememberZoomTransition(source = { zoomSourceFor(url, null, null, zoomSources) }, 12.dp) { setLightboxState(lightboxState, null) }
    // Escape and the close button both exit through the transition rather than clearing the state
    // directly.
    val close = { transition.exit() }
    // Clamped to the ends: with 3 pictures, step 1 from index 2 stays at 2 and step -1 from 0
    // stays at 0, so a key at an end rewrites the same index.
    val go = { step: Int -> setLightboxState(lightboxState, state.copy(index = (state.index + step).coerceIn(0, state.urls.lastIndex))) }
    val isImmersiveFullscreen = LocalIsImmersiveFullscreen.current
    val awtWindow = LocalAwtWindow.current
    // Keyed on Unit, so it runs once per showing; the LightboxFullscreenDisposable result runs
    // when the overlay leaves.
    DisposableEffect(Unit) {
        isImmersiveFullscreen.value = true
        awtWindow?.let { FullscreenHelper.enterFullscreen(it) }
        LightboxFullscreenDisposable(isImmersiveFullscreen)
    }
    // Asked again at each picture: the ← or → button clicked last takes the focus and is gone at the first or last one.
    LaunchedEffect(state.index) { focusRequester.requestFocus() }

    // focusRequester sits before focusable so the request in the LaunchedEffect reaches this node,
    // and the backdrop alpha follows the transition: 0.46 at half progress.
    Box(
        Modifier
            .fillMaxSize()
            .zoomTransitionContainer(transition)
            .background(Color.Black.copy(alpha = 0.92f * transition.progress))
            .testTag("lightbox")
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key presses act; releases return false and pass on.
                when (event.key) {
                    Key.Escape -> close()
                    Key.DirectionLeft -> go(-1)
                    Key.DirectionRight -> go(1)
                    else -> return@onKeyEvent false
                }
                // Handled keys are consumed; any other key returned false above and reaches outer
                // handlers.
                true
            },
    ) {
        // Keyed on the url, so each picture opens unzoomed.
        Box(Modifier.fillMaxSize().zoomTransitionLayer(transition)) {
            androidx.compose.runtime.key(url) {
                // The 72dp side padding is the 8dp padding plus the 64dp arrow buttons, so the
                // picture never sits under them; its position is reported to the transition.
                ZoomableImage(url, Modifier.padding(horizontal = 72.dp, vertical = 56.dp), onMediaPositioned = transition::onMediaPositioned)
            }
        }
        // The arrows exist only where a move is possible: at index 0 there is no previous button,
        // and at the last index there is no next button.
        if (state.index > 0) {
            IconButton(onClick = { go(-1) }, modifier = Modifier.align(Alignment.CenterStart).padding(8.dp).size(64.dp)) { previousIcon() }
        }
        if (state.index < state.urls.lastIndex) {
            IconButton(onClick = { go(1) }, modifier = Modifier.align(Alignment.CenterEnd).padding(8.dp).size(64.dp)) { nextIcon() }
        }
        Row(Modifier.align(Alignment.TopEnd).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (state.urls.size > 1) {
                // A one-based counter, so index 0 of 3 reads 1 / 3; it is not shown for a single
                // picture.
                Text("${state.index + 1} / ${state.urls.size}", color = Color.White, style = MaterialTheme.typography.labelLarge)
            }
            // The Box anchors the dropdown to the ⋮ button.
            Box {
                IconButton(onClick = { menuOpen = true }) { moreOptionsIcon() }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each item closes the menu first; save and copy then run as coroutines, while
                    // browse runs at once on the click.
                    DropdownMenuItem(text = saveLabel, leadingIcon = saveIcon, onClick = {
                        menuOpen = false
                        scope.launch { SaveMediaAction.saveMedia(url) }
                    })
                    DropdownMenuItem(text = copyUrlLabel, leadingIcon = copyContentIcon, onClick = {
                        menuOpen = false
                        scope.launch { clipboard.setText(url) }
                    })
                    // As with the video card, failures from the desktop, URI or browse are
                    // swallowed.
                    DropdownMenuItem(text = openInBrowserLabel, leadingIcon = openInBrowserIcon, onClick = {
                        menuOpen = false
                        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) }
                    })
                }
            }
            IconButton(onClick = close) { closeIcon() }
        }
    }
}
