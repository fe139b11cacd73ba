/*
 * Hosts app content in a top-level window, using Compose's own Window normally and, when
 * WaylandDisplay.isActive, a remembered WaylandFrame holding a ComposePanel. On that path the
 * frame is set up once in a DisposableEffect, whose listeners write minimized state, placement,
 * size and position back into the WindowState. Two collectors push later placement and size
 * changes the other way. The frame's reportedPlacement and reportedSize record what the listeners
 * last wrote, so the collectors skip those echoes. A global KeyEventDispatcher, filtered to this
 * frame, feeds converted key events to onPreviewKeyEvent.
 */
package com.bririria.amethyst.desktop.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.awt.RenderSettings
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Color
import java.awt.Frame
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

@Composable
fun AppWindow(
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    icon: Painter? = null,
    undecorated: Boolean = false,
    transparent: Boolean = false,
    resizable: Boolean = true,
    alwaysOnTop: Boolean = false,
    fullscreenDevice: GraphicsDevice? = null,
    onPreviewKeyEvent: (KeyEvent) -> Boolean = { false },
    content: @Composable AppWindowScope.() -> Unit,
) {
    if (WaylandDisplay.isActive) {
        WaylandWindow(
            onCloseRequest,
            state,
            title,
            icon,
            undecorated,
            transparent,
            resizable,
            alwaysOnTop,
            fullscreenDevice,
            onPreviewKeyEvent,
            content,
        )
    } else {
        // fullscreenDevice is not passed here, so it takes effect only on the Wayland path.
        Window(
            onCloseRequest,
            state,
            title = title,
            icon = icon,
            undecorated = undecorated,
            transparent = transparent,
            resizable = resizable,
            alwaysOnTop = alwaysOnTop,
            onPreviewKeyEvent = onPreviewKeyEvent,
        ) {
            // Keyed on window, so a new scope is built only if the AWT window object changes.
            val scope = remember(window) { AppWindowScope(window, this) }
            content(scope)
        }
    }
}

@Composable
private fun WaylandWindow(
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    icon: Painter?,
    undecorated: Boolean,
    transparent: Boolean,
    resizable: Boolean,
    alwaysOnTop: Boolean,
    fullscreenDevice: GraphicsDevice?,
    onPreviewKeyEvent: (KeyEvent) -> Boolean,
    content: @Composable AppWindowScope.() -> Unit,
) {
    // rememberUpdatedState lets the once-run effect below call the newest lambdas and content
    // without restarting, which would dispose and rebuild the frame.
    val currentContent by rememberUpdatedState(content)
    val currentOnCloseRequest by rememberUpdatedState(onCloseRequest)
    val currentOnPreviewKeyEvent by rememberUpdatedState(onPreviewKeyEvent)
    val exceptionHandlerFactory = LocalWindowExceptionHandlerFactory.current
    // Captured so the panel's separate composition still sees the caller's composition locals.
    val parentLocals by rememberUpdatedState(currentCompositionLocalContext)

    // No key, so one frame exists for as long as this call stays in composition.
    val frame = remember { WaylandFrame() }

    // Runs after every successful recomposition; the comparisons skip AWT setter calls when
    // nothing changed.
    SideEffect {
        if (frame.title != title) frame.title = title
        if (frame.isResizable != resizable) frame.isResizable = resizable
        if (frame.isAlwaysOnTop != alwaysOnTop) frame.isAlwaysOnTop = alwaysOnTop
        frame.fullscreenDevice = fullscreenDevice
    }

    // The key never changes, so this runs once: undecorated, transparent, icon and the initial
    // size, position and placement are read only on the first composition.
    DisposableEffect(frame) {
        // Set here so the applyPlacement call below can use the requested device for Fullscreen.
        frame.fullscreenDevice = fullscreenDevice

        val panel =
            ComposePanel(
                renderSettings = RenderSettings.SwingGraphics(),
            )
        val scope = AppWindowScope(frame, null)
        panel.exceptionHandler = exceptionHandlerFactory.exceptionHandler(frame)
        panel.setContent {
            val windowLocals = currentCompositionLocalContext
            // Caller locals are provided outside the panel's own, so values the panel provides win
            // on any clash.
            CompositionLocalProvider(parentLocals) {
                CompositionLocalProvider(windowLocals) {
                    currentContent(scope)
                }
            }
        }

        // Closing only calls onCloseRequest; the frame is disposed when this call leaves
        // composition.
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        // AWT rejects changing decoration once the frame is displayable, so this must come before
        // isVisible is set.
        frame.isUndecorated = undecorated
        // Both frame and panel get a fully transparent background, and only if the device supports
        // per-pixel translucency.
        if (transparent &&
            frame.graphicsConfiguration.device
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
        ) {
            frame.background = Color(0, 0, 0, 0)
            panel.background = Color(0, 0, 0, 0)
        }

        if (icon != null) {
            // The painter is drawn at 256 by 256 pixels with density 1.
            frame.iconImage = icon.toAwtImage(Density(1f), LayoutDirection.Ltr, Size(ICON_SIZE, ICON_SIZE))
        }

        frame.contentPane.add(panel)

        applySize(frame, state.size)

        // Dp values are used directly as pixels; any Aligned position centres the frame on screen,
        // ignoring its alignment.
        when (val position = state.position) {
            is WindowPosition.Absolute -> frame.setLocation(position.x.value.roundToInt(), position.y.value.roundToInt())

            is WindowPosition.Aligned -> frame.setLocationRelativeTo(null)
            WindowPosition.PlatformDefault -> frame.setLocationByPlatform(true)
        }

        val closeListener =
            object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) = currentOnCloseRequest()

                // reportedPlacement is written before state.placement so the placement collector
                // sees a match and does not reapply it.
                override fun windowStateChanged(e: WindowEvent) {
                    state.isMinimized = (frame.extendedState and Frame.ICONIFIED) != 0
                    val reported = placement(frame)
                    frame.reportedPlacement = reported
                    state.placement = reported
                }
            }
        // One adapter serves both close and state-change events.
        frame.addWindowListener(closeListener)
        frame.addWindowStateListener(closeListener)

        val boundsListener =
            object : java.awt.event.ComponentAdapter() {
                override fun componentResized(e: java.awt.event.ComponentEvent) {
                    saveFloatingBounds()
                }

                override fun componentMoved(e: java.awt.event.ComponentEvent) {
                    saveFloatingBounds()
                }

                private fun saveFloatingBounds() {
                    // Only floating bounds are saved, so leaving maximized or full screen restores
                    // the last floating size.
                    if (placement(frame) != WindowPlacement.Floating) return
                    val currentSize = frame.size
                    // only save actual (non-maximized, non-fullscreen) bound
                    val screenSize = frame.graphicsConfiguration?.bounds?.size
                    // A frame exactly the size of its screen is treated as not truly floating; if
                    // graphicsConfiguration is null the bounds are still saved.
                    if (currentSize != screenSize) {
                        // Pixels map one to one to dp, for example a 1024 by 700 frame gives
                        // 1024.dp by 700.dp; reportedSize is set first so the size collector
                        // ignores this echo.
                        frame.reportedSize = DpSize(frame.width.dp, frame.height.dp)
                        state.size = frame.reportedSize
                        // Once the position is Absolute, later moves no longer update it.
                        if (state.position !is WindowPosition.Absolute) {
                            state.position = WindowPosition(frame.x.dp, frame.y.dp)
                        }
                    }
                }
            }
        frame.addComponentListener(boundsListener)

        val dispatcher =
            KeyEventDispatcher { e ->
                val targetWindow = (e.component as? java.awt.Window) ?: e.component?.let(SwingUtilities::getWindowAncestor)
                // Returning false leaves other windows' events to normal AWT dispatch; returning
                // true from the callback consumes the event.
                if (targetWindow != frame) return@KeyEventDispatcher false
                currentOnPreviewKeyEvent(e.toComposeKeyEvent())
            }
        // The dispatcher is process-wide, so it must be removed in onDispose.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)

        frame.isVisible = true
        // Placement is applied only after the frame is visible.
        applyPlacement(frame, state.placement)

        onDispose {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher)
            frame.removeWindowListener(closeListener)
            frame.removeWindowStateListener(closeListener)
            frame.removeComponentListener(boundsListener)
            // Full screen is released before disposing so the device no longer holds this frame.
            frame.fullScreenDevice()?.fullScreenWindow = null
            panel.dispose()
            frame.dispose()
        }
    }

    // state.placement -> applyPlacement
    LaunchedEffect(frame) {
        // Skips values that came from the frame itself or already match its real placement.
        snapshotFlow { state.placement }.collect { placement ->
            if (placement != frame.reportedPlacement && placement != placement(frame)) {
                applyPlacement(frame, placement)
            }
        }
    }

    // state.size -> setSize
    LaunchedEffect(frame) {
        // Only applied while floating and when both dimensions are specified.
        snapshotFlow { state.size }.collect { size ->
            if (size != frame.reportedSize &&
                size.isSpecified &&
                placement(frame) == WindowPlacement.Floating
            ) {
                applySize(frame, size)
            }
        }
    }
}

@OptIn(InternalComposeUiApi::class)
private fun java.awt.event.KeyEvent.toComposeKeyEvent(): KeyEvent =
    KeyEvent(
        key = Key(keyCode, keyLocation),
        type =
            when (id) {
                java.awt.event.KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
                java.awt.event.KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
                else -> KeyEventType.Unknown
            },
        codePoint = keyChar.code,
        isCtrlPressed = isControlDown,
        isMetaPressed = isMetaDown,
        isAltPressed = isAltDown,
        isShiftPressed = isShiftDown,
        nativeEvent = this,
    )

private const val ICON_SIZE = 256f

/**
 * Both axis bits are required, so a frame maximized on one axis counts as Floating.
 */
private const val MAXIMIZED_STATE = Frame.MAXIMIZED_BOTH

/**
 * Used by applySize for any unspecified width or height.
 */
private const val DEFAULT_WIDTH = 800

private const val DEFAULT_HEIGHT = 600

private fun applySize(
    frame: JFrame,
    size: DpSize,
) {
    frame.setSize(
        if (size.width.isSpecified) size.width.value.roundToInt() else DEFAULT_WIDTH,
        if (size.height.isSpecified) size.height.value.roundToInt() else DEFAULT_HEIGHT,
    )
}

/**
 * Finds the screen device, if any, that currently shows this frame full screen.
 */
internal fun JFrame.fullScreenDevice(): GraphicsDevice? =
    GraphicsEnvironment
        .getLocalGraphicsEnvironment()
        .screenDevices
        .firstOrNull { device -> device.fullScreenWindow == this }

/**
 * Full screen is checked first, so a maximized frame shown full screen reports Fullscreen.
 */
internal fun placement(frame: JFrame): WindowPlacement =
    when {
        frame.fullScreenDevice() != null -> WindowPlacement.Fullscreen
        frame.extendedState and MAXIMIZED_STATE == MAXIMIZED_STATE -> WindowPlacement.Maximized
        else -> WindowPlacement.Floating
    }

internal fun applyPlacement(
    frame: WaylandFrame,
    placement: WindowPlacement,
) {
    when (placement) {
        WindowPlacement.Fullscreen -> {
            // Falls back to the frame's current device and does nothing if neither is known or
            // full screen is unsupported.
            val device = frame.fullscreenDevice ?: frame.graphicsConfiguration?.device ?: return
            if (device.isFullScreenSupported) device.fullScreenWindow = frame
        }
        WindowPlacement.Maximized -> {
            // Leaves full screen first; OR keeps other state bits such as ICONIFIED.
            frame.fullScreenDevice()?.fullScreenWindow = null
            frame.extendedState = frame.extendedState or MAXIMIZED_STATE
        }
        WindowPlacement.Floating -> {
            frame.fullScreenDevice()?.fullScreenWindow = null
            // Clears only the maximize bits, leaving any other state bits set.
            frame.extendedState = frame.extendedState and MAXIMIZED_STATE.inv()
        }
    }
}
