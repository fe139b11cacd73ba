package com.bririria.amethyst.desktop.platform

import androidx.compose.ui.window.FrameWindowScope
import javax.swing.JFrame

/**
 * What [AppWindow] hands to its content: the AWT frame it shows in, and Compose's own window scope
 * when the frame is a Compose window (null for the Wayland frame).
 */
class AppWindowScope(
    val window: JFrame,
    val frameWindowScope: FrameWindowScope?,
)
