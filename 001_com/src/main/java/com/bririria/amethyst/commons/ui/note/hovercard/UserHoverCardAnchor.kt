package com.bririria.amethyst.commons.ui.note.hovercard

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.ui.components.LocalReadOnlyPreview
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.profile.header.UserProfileDropDownMenu
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Hover delay before the card appears. */
val OpenDelay: Duration = 250.milliseconds

/** Delay before the card closes once the pointer has left. */
val CloseDelay: Duration = 300.milliseconds

private val CardGap = 4.dp

/**
 * Wraps [content] (any avatar / username rendering) with mouse hover behavior:
 * hovering shows a [UserHoverCard] in a popup, and pressing the anchor dismisses it.
 *
 * This is attached as an *observer* (via [pointerInput]) rather than a click handler, so it
 * leaves the click/long-press gestures of callers that already own them untouched. Touch
 * events are ignored, so taps and long-press just pass through.
 *
 * The card is inert in read-only previews ([LocalReadOnlyPreview]) or when [user] is the
 * logged-in account.
 */
@Composable
fun UserHoverCardAnchor(
    user: User,
    accountViewModel: AccountViewModel,
    nav: INav,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    if (LocalReadOnlyPreview.current || accountViewModel.isLoggedUser(user)) {
        Box(modifier) { content() }
        return
    }

    val scope = rememberCoroutineScope()
    // Keyed on user so a card or menu left open for one user never carries over when this anchor
    // is reused for another; pointerInput(state) below restarts with it.
    val state = remember(user) { UserHoverCardState(scope) }

    Box(modifier.anchorHover(state)) {
        content()

        if (state.isOpen) {
            // The position provider works in pixels, e.g. 4dp at density 2 gives 8px.
            val gap = with(LocalDensity.current) { CardGap.roundToPx() }

            // Prefer below the anchor, flipping above if there isn't room.
            val provider = remember(gap) { BelowOrAboveAnchor(gap) }

            Popup(
                popupPositionProvider = provider,
                onDismissRequest = state::dismiss,
                properties = PopupProperties(focusable = false),
            ) {
                UserHoverCard(
                    user = user,
                    accountViewModel = accountViewModel,
                    nav = nav,
                    onVisitProfile = {
                        state.dismiss()
                        nav.nav(routeFor(user))
                    },
                    onOpenMenu = state::openMenu,
                    modifier = Modifier.cardHover(state),
                )
            }
        }

        // Kept outside the isOpen block so the menu outlives the card once onOpenMenu closes or
        // dismisses it; only composed after the first open.
        if (state.wasMenuOpened) {
            UserProfileDropDownMenu(
                user = user,
                expanded = state.isMenuOpen,
                onDismiss = { state.isMenuOpen = false },
                accountViewModel = accountViewModel,
            )
        }
    }
}

private fun Modifier.anchorHover(state: UserHoverCardState): Modifier =
    pointerInput(state) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Mouse hover + click are what we care about; ignore touch entirely so taps,
                // scrolls, and long-press keep working through the anchor.
                val isMouse = event.changes.firstOrNull()?.type == PointerType.Mouse
                // Only the first change's pointer type is checked.
                if (!isMouse) continue
                when (event.type) {
                    PointerEventType.Enter -> state.onAnchorEnter()
                    PointerEventType.Exit -> state.onPointerExit()
                    // Observed, not consumed, so the caller's own click handler still runs after
                    // the card is dismissed.
                    PointerEventType.Press -> state.dismiss()
                }
            }
        }
    }

private fun Modifier.cardHover(state: UserHoverCardState): Modifier =
    pointerInput(state) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    PointerEventType.Enter -> state.onCardEnter()
                    // Anchor and card report leaving through the same onPointerExit, so moving
                    // from anchor onto the card goes through one close path.
                    PointerEventType.Exit -> state.onPointerExit()
                }
            }
        }
    }
