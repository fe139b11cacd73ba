package com.bririria.amethyst.desktop.platform

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement

import java.awt.EventQueue
import java.awt.GraphicsDevice

import javax.swing.JFrame

/**
 * A JFrame whose peer is only removed on the event dispatch thread, and which keeps the size,
 * placement and fullscreen device last reported for it.
 */
class WaylandFrame : JFrame() {
    // The size last reported to Compose.
    var reportedSize: DpSize = DpSize.Unspecified

    // The placement last reported to Compose.
    var reportedPlacement: WindowPlacement? = null

    /** The device this frame was put fullscreen on. */
    var fullscreenDevice: GraphicsDevice? = null

    override fun removeNotify() {
        // removeNotify calls made off the EDT are ignored, so the peer is only torn down there.
        if (EventQueue.isDispatchThread()) super.removeNotify()
    }
}
