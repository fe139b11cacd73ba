/*
 * Keeps at most one window in fullscreen for the whole app, tracked in the object's shared fields.
 * Entering records the window, and exiting undoes whichever way was used.
 */
package com.bririria.amethyst.desktop.ui.media

import java.awt.Frame
import java.awt.Window

/**
 * Puts one window in OS fullscreen and takes it back out: the screen's exclusive fullscreen where the
 * device offers it, else the frame maximized on both axes. The window's earlier state is restored on exit.
 */
object FullscreenHelper {
    private var window: Window? = null
    private var previousFrameState = Frame.NORMAL

    fun isFullscreen(): Boolean = window != null

    fun enterFullscreen(target: Window) {
        if (window === target) return
        // Another window takes over, so the first is put back before this one goes fullscreen.
        if (window != null) exitFullscreen()
        val device = target.graphicsConfiguration?.device
        if (device != null && device.isFullScreenSupported) {
            device.fullScreenWindow = target
        } else if (target is Frame) {
            // Saved only on the maximize path, so exit restores the frame's earlier state, such as
            // maximized on one axis.
            previousFrameState = target.extendedState
            target.extendedState = Frame.MAXIMIZED_BOTH
        }
        window = target
    }

    fun exitFullscreen() {
        val target = window ?: return
        // Cleared before restoring, so a second exit call returns at once.
        window = null
        val device = target.graphicsConfiguration?.device
        if (device != null && device.fullScreenWindow === target) {
            device.fullScreenWindow = null
        } else if (target is Frame) {
            target.extendedState = previousFrameState
        }
    }
}
