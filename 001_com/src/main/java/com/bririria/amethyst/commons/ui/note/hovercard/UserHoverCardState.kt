package com.bririria.amethyst.commons.ui.note.hovercard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Open/close state of a user hover card. The card opens [OpenDelay] after the pointer enters the
 * anchor and closes [CloseDelay] after it leaves anchor or card, unless it comes back in time;
 * a press or [dismiss] closes it at once.
 */
class UserHoverCardState(
    private val scope: CoroutineScope,
) {
    var isOpen by mutableStateOf(false)
        private set

    /** Whether the profile menu is showing. */
    var isMenuOpen by mutableStateOf(false)

    /** Whether the menu was ever opened, so it is composed only from then on. */
    var wasMenuOpened by mutableStateOf(false)
        private set

    private var pending: Job? = null

    fun onAnchorEnter() {
        pending?.cancel()
        if (isOpen) return
        pending =
            scope.launch {
                delay(OpenDelay)
                isOpen = true
            }
    }

    /** The pointer is over the card: keep it open. */
    fun onCardEnter() {
        pending?.cancel()
    }

    fun onPointerExit() {
        pending?.cancel()
        if (!isOpen) return
        pending =
            scope.launch {
                delay(CloseDelay)
                isOpen = false
            }
    }

    fun dismiss() {
        pending?.cancel()
        isOpen = false
    }

    /** Closes the card and shows the profile menu in its place. */
    fun openMenu() {
        dismiss()
        wasMenuOpened = true
        isMenuOpen = true
    }
}

/** Places a popup [gap] pixels below its anchor, or above it when there is no room below. */
class BelowOrAboveAnchor(
    private val gap: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val below = anchorBounds.bottom + gap
        val y =
            if (below + popupContentSize.height <= windowSize.height) {
                below
            } else {
                (anchorBounds.top - gap - popupContentSize.height).coerceAtLeast(0)
            }
        val x = anchorBounds.left.coerceAtMost((windowSize.width - popupContentSize.width).coerceAtLeast(0)).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
