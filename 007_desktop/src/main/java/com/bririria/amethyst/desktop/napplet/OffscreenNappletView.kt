package com.bririria.amethyst.desktop.napplet

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.cef.browser.CefBrowser
import org.cef.browser.CefPaintEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage

/**
 * Where an off-screen (windowless) browser paints: each frame Chromium renders becomes [frame]
 * for Compose to draw; sizes and mouse events go the other way, to the browser's component.
 */
class OffscreenNappletView {
    @Volatile
    private var browser: CefBrowser? = null

    private val mutableFrame = MutableStateFlow<ImageBitmap?>(null)
    val frame: StateFlow<ImageBitmap?> = mutableFrame.asStateFlow()

    /** The mouse cursor the page asks for over the view (a `java.awt.Cursor`). */
    private val mutableCursor = MutableStateFlow(java.awt.Cursor.getDefaultCursor())
    val cursor: StateFlow<java.awt.Cursor> = mutableCursor.asStateFlow()

    /** The page changed its cursor to [type] (a `java.awt.Cursor` type). */
    fun onCursor(type: Int) {
        mutableCursor.value = java.awt.Cursor.getPredefinedCursor(type)
    }

    /** Attaches [browser] (null detaches it, before it closes). */
    fun setBrowser(browser: CefBrowser?) {
        this.browser = browser
        if (browser == null) mutableFrame.value = null
    }

    /** One painted frame: BGRA pixels, [CefPaintEvent.getWidth] by [CefPaintEvent.getHeight]. */
    fun onFrame(event: CefPaintEvent) {
        if (event.popup || event.browser !== browser) return
        val width = event.width
        val height = event.height
        val pixels = IntArray(width * height)
        event.renderedFrame.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels, 0, minOf(pixels.size, event.renderedFrame.remaining() / 4))
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        mutableFrame.value = image.toComposeImageBitmap()
    }

    /** The page's size in device pixels. */
    fun resize(
        width: Int,
        height: Int,
        scale: Double,
    ) {
        browser?.uiComponent?.setSize((width / scale).toInt().coerceAtLeast(1), (height / scale).toInt().coerceAtLeast(1))
    }

    /** Hands a mouse event of [id] at ([x], [y]) to the page. */
    fun mouse(
        source: MouseEvent,
        id: Int,
        x: Int,
        y: Int,
    ) {
        val component = browser?.uiComponent ?: return
        component.dispatchEvent(MouseEvent(component, id, source.`when`, source.modifiersEx, x, y, source.clickCount, false, source.button))
    }
}
