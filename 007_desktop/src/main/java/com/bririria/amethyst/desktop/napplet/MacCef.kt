package com.bririria.amethyst.desktop.napplet

import org.cef.CefApp
import java.io.File
import javax.swing.SwingUtilities

/** macOS: Chromium's work runs on the main (AppKit) thread, which Swing's event queue feeds. */
object MacMainThread {
    /** Runs [block] after the work already queued on the main thread. */
    fun afterQueuedWork(block: () -> Unit) = SwingUtilities.invokeLater(block)

    /** Loads the JCEF library from the unpacked bundle in [installDir] before Chromium starts. */
    fun loadJcef(installDir: File) {
        File(installDir, "libjcef.dylib").takeIf { it.isFile }?.let { System.load(it.absolutePath) }
    }
}

/** macOS: Chromium shuts down from the main thread. */
object MacCefShutdown {
    fun shutdown(app: CefApp) = SwingUtilities.invokeAndWait { app.dispose() }
}
