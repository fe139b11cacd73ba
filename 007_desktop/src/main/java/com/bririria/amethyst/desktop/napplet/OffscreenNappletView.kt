package com.bririria.amethyst.desktop.napplet

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.cef.browser.CefBrowser
import org.cef.browser.CefPaintEvent
import org.cef.browser.resizeOffscreen
import org.cef.browser.sendOffscreen
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage

/**
 * Where an off-screen (windowless) browser paints: each frame Chromium renders becomes [frame]
 * for Compose to draw; sizes and mouse, wheel and key events go the other way, to the browser.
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
        if (browser == null) {
            page = null
            mutableFrame.value = null
        } else {
            size?.let { (width, height, scale) -> resize(width, height, scale) }
        }
    }

    /** The last size the view was given, for a browser attached after it. */
    @Volatile
    private var size: Triple<Int, Int, Double>? = null

    /** The page's last frame; the open popup (a select's list): where it stands in view pixels, and its last frame. */
    private var page: BufferedImage? = null

    private var popupBounds: java.awt.Rectangle? = null

    private var popup: BufferedImage? = null

    /** One painted frame, of the page or its popup: BGRA pixels, [CefPaintEvent.getWidth] by [CefPaintEvent.getHeight]. */
    fun onFrame(event: CefPaintEvent) {
        if (event.browser !== browser) return
        val width = event.width
        val height = event.height
        val pixels = IntArray(width * height)
        event.renderedFrame.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels, 0, minOf(pixels.size, event.renderedFrame.remaining() / 4))
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        if (event.popup) popup = image else page = image
        show()
    }

    /** The page's popup shows at [bounds] (view pixels), or closes (null). */
    fun onPopup(bounds: java.awt.Rectangle?) {
        popupBounds = bounds
        if (bounds == null) popup = null
        show()
    }

    /** The page's frame, with its popup drawn over it while one is open. */
    private fun show() {
        val page = page ?: return
        val bounds = popupBounds
        val popup = popup
        if (bounds == null || popup == null) {
            mutableFrame.value = page.toComposeImageBitmap()
            return
        }
        val scale = size?.third ?: 1.0
        val shown = BufferedImage(page.width, page.height, BufferedImage.TYPE_INT_ARGB)
        shown.createGraphics().apply {
            drawImage(page, 0, 0, null)
            drawImage(popup, (bounds.x * scale).toInt(), (bounds.y * scale).toInt(), null)
            dispose()
        }
        mutableFrame.value = shown.toComposeImageBitmap()
    }

    /** The page's size in device pixels. */
    fun resize(
        width: Int,
        height: Int,
        scale: Double,
    ) {
        size = Triple(width, height, scale)
        browser?.resizeOffscreen((width / scale).toInt(), (height / scale).toInt(), scale)
    }

    /** Hands a mouse event of [id] at ([x], [y]) to the page. */
    fun mouse(
        source: MouseEvent,
        id: Int,
        x: Int,
        y: Int,
    ) {
        val browser = browser ?: return
        browser.sendOffscreen(MouseEvent(browser.uiComponent, id, source.`when`, source.modifiersEx, x, y, source.clickCount, false, source.button))
    }

    /** Hands a wheel turn at ([x], [y]) to the page. */
    fun wheel(
        source: MouseWheelEvent,
        x: Int,
        y: Int,
    ) {
        val browser = browser ?: return
        // JCEF hands Chromium the units to scroll as pixels, up counting positive: a notch down of 3 lines
        // goes as 3 × WHEEL_PIXELS pixels down.
        browser.sendOffscreen(
            MouseWheelEvent(browser.uiComponent, source.id, source.`when`, source.modifiersEx, x, y, 0, 0, source.clickCount, false, source.scrollType, source.scrollAmount * WHEEL_PIXELS, -source.wheelRotation, -source.preciseWheelRotation),
        )
    }

    /** Hands a key press, release or typed character to the page. */
    fun key(event: KeyEvent) {
        val browser = browser ?: return
        // JCEF on Linux names a key by its character as an X key symbol, so a key without one (0xFFFF) would be
        // Delete and Ctrl+A (0x01) none: such a key goes with its own symbol.
        val symbol =
            when {
                event.keyChar == KeyEvent.CHAR_UNDEFINED -> X_KEY_SYMBOLS[event.keyCode]
                event.keyChar < ' ' && event.keyCode in KeyEvent.VK_A..KeyEvent.VK_Z -> 'a' + (event.keyCode - KeyEvent.VK_A)
                else -> null
            }
        browser.sendOffscreen(if (symbol == null) event else KeyEvent(browser.uiComponent, event.id, event.`when`, event.modifiersEx, event.keyCode, symbol, event.keyLocation))
    }

    /** The view got or lost the keyboard focus. */
    fun focus(focused: Boolean) {
        browser?.setFocus(focused)
    }

    private companion object {
        /** Pixels per line a wheel notch scrolls. */
        const val WHEEL_PIXELS = 16

        /** The X key symbols of the keys that type no character. */
        val X_KEY_SYMBOLS: Map<Int, Char> =
            mapOf(
                KeyEvent.VK_HOME to '\uFF50',
                KeyEvent.VK_LEFT to '\uFF51',
                KeyEvent.VK_UP to '\uFF52',
                KeyEvent.VK_RIGHT to '\uFF53',
                KeyEvent.VK_DOWN to '\uFF54',
                KeyEvent.VK_PAGE_UP to '\uFF55',
                KeyEvent.VK_PAGE_DOWN to '\uFF56',
                KeyEvent.VK_END to '\uFF57',
                KeyEvent.VK_INSERT to '\uFF63',
                KeyEvent.VK_SHIFT to '\uFFE1',
                KeyEvent.VK_CONTROL to '\uFFE3',
                KeyEvent.VK_CAPS_LOCK to '\uFFE5',
                KeyEvent.VK_META to '\uFFE7',
                KeyEvent.VK_ALT to '\uFFE9',
            ) + (0 until 12).associate { KeyEvent.VK_F1 + it to '\uFFBE' + it }
    }
}
