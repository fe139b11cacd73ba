package com.bririria.amethyst.desktop.app

import com.bririria.quartz.utils.Log
import java.awt.Desktop
import java.net.URI

/** The user's own web browser. */
object DesktopBrowser {
    /** Opens [url] there; logged and dropped where the desktop has no browser. */
    fun open(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }.onFailure { Log.w("DesktopBrowser", "Could not open $url: ${it.message}") }
    }
}
