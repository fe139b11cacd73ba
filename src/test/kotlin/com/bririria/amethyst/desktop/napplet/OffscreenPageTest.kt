/*
 * Checks that OffscreenNappletView shows the frames it receives. A no-op proxy browser is bound to
 * the view, the page is composed at 40 dp, and one 4 by 4 red BGRA frame is delivered as a
 * CefPaintEvent. The test then captures the root and checks that its centre pixel is red, which
 * shows the frame was decoded and scaled to fill the page.
 */
package com.bririria.amethyst.desktop.napplet

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import com.bririria.testing.runUiTest
import org.cef.browser.CefBrowser
import org.cef.browser.CefPaintEvent
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals

/** A page Chromium renders off-screen (real Chromium's napplet and site windows and the inline stage on Linux) shows in its window. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class OffscreenPageTest {
    @Test
    fun theFramesChromiumPaintsShowInThePage() =
        runUiTest {
            val view = OffscreenNappletView()
            // Chromium stands out of the test: only the browser whose frames the view takes is needed.
            val browser = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CefBrowser::class.java)) { _, _, _ -> null } as CefBrowser
            // Bound before the frame arrives, so the paint event's browser matches the view's.
            view.setBrowser(browser)
            setContent { OffscreenPage(view, Modifier.size(40.dp)) }
            // A 4 by 4 frame of red pixels, in Chromium's BGRA order.
            val pixels = ByteBuffer.allocate(4 * 4 * 4)
            repeat(16) { pixels.put(byteArrayOf(0, 0, 0xFF.toByte(), 0xFF.toByte())) }
            // flip sets position 0 and limit 64, so onFrame reads the pixels from the start.
            pixels.flip()
            // Delivered on the UI thread once composition has settled.
            runOnIdle { view.onFrame(CefPaintEvent(browser, false, emptyArray(), pixels, 4, 4)) }
            waitForIdle()
            val shown = onRoot().captureToImage().toPixelMap()
            // The centre pixel is sampled, so the check holds whatever the scaling of the 4 by 4
            // frame to 40 dp.
            assertEquals(androidx.compose.ui.graphics.Color.Red, shown[shown.width / 2, shown.height / 2])
        }
}
