/*
 * Gives JCEF a browser that renders only into memory. OffscreenCefBrowser builds a
 * WindowlessCefBrowser that is its own render handler and forwards every painted frame to the
 * view. resizeOffscreen and sendOffscreen drive size and input through the plain CefBrowser type
 * and ignore browsers of any other kind. Chromium reads back the size and scale stored by resize
 * through getViewRect and getScreenInfo, so until the first resize the page is one pixel square at
 * scale 1.
 */
package org.cef.browser

import com.bririria.amethyst.desktop.napplet.OffscreenNappletView
import org.cef.CefBrowserSettings
import org.cef.CefClient
import org.cef.callback.CefDragData
import org.cef.handler.CefRenderHandler
import org.cef.handler.CefScreenInfo
import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

/**
 * A windowless browser of [client] at [url] rendering at [frameRate] frames per second into
 * [view]. It lives in JCEF's package to reach the browser's native input and resize calls.
 */
fun OffscreenCefBrowser(
    client: CefClient,
    url: String,
    context: CefRequestContext?,
    frameRate: Int,
    view: OffscreenNappletView,
): CefBrowser =
    WindowlessCefBrowser(client, url, context, CefBrowserSettings().apply { windowless_frame_rate = frameRate }, view).also { browser ->
        browser.addOnPaintListener { view.onFrame(it) }
    }

/** Sizes a browser made by [OffscreenCefBrowser] to [width] by [height] view pixels at [scale] device pixels each. */
fun CefBrowser.resizeOffscreen(
    width: Int,
    height: Int,
    scale: Double,
) {
    (this as? WindowlessCefBrowser)?.resize(width, height, scale)
}

/** Hands a mouse, wheel or key [event] to a browser made by [OffscreenCefBrowser]. */
fun CefBrowser.sendOffscreen(event: InputEvent) {
    // Browsers not made by OffscreenCefBrowser are ignored.
    val browser = this as? WindowlessCefBrowser ?: return
    // The wheel case comes first because MouseWheelEvent is a subclass of MouseEvent; any other
    // InputEvent falls through and is dropped.
    when (event) {
        is MouseWheelEvent -> browser.wheel(event)
        is MouseEvent -> browser.mouse(event)
        is KeyEvent -> browser.key(event)
    }
}

/**
 * A browser that Chromium paints into memory, with no window or GL canvas of its own (JCEF's
 * off-screen browser paints only once its GL canvas is shown): its size and the mouse, wheel and
 * key events come from [view].
 */
private class WindowlessCefBrowser(
    client: CefClient,
    url: String,
    context: CefRequestContext?,
    settings: CefBrowserSettings,
    private val view: OffscreenNappletView,
) : CefBrowser_N(client, url, context, null, null, settings), CefRenderHandler {
    /** Stands for the page where a caller asks for a component; it is never shown. */
    private val component = java.awt.Canvas()

    /**
     * Written by resize on the caller's thread and read in Chromium callbacks, hence volatile; it
     * starts at 1 by 1 so Chromium never sees an empty view.
     */
    @Volatile
    private var bounds = Rectangle(0, 0, 1, 1)

    /**
     * Device pixels per view pixel, reported to Chromium through getScreenInfo.
     */
    @Volatile
    private var scale = 1.0

    /**
     * Copy-on-write, so listeners can be added or removed while onPaint is iterating on Chromium's
     * thread.
     */
    private val paintListeners = CopyOnWriteArrayList<Consumer<CefPaintEvent>>()

    /**
     * The native browser exists only after this call, which passes a window handle of 0 together
     * with this object's client, url and request context.
     */
    override fun createImmediately() = createBrowser(client, 0L, getUrl(), true, false, null, requestContext)

    /**
     * Hands callers the hidden canvas wherever a component is expected.
     */
    override fun getUIComponent(): Component = component

    /**
     * The last focus state passed to Chromium, compared on every setFocus call.
     */
    private var focused = false

    // Chromium answers a focus change with onGotFocus, on which CefClient sets the focus again: only a
    // change goes on, else the two call each other on the event thread until its stack overflows.
    override fun setFocus(enable: Boolean) {
        if (focused == enable) return
        focused = enable
        super.setFocus(enable)
    }

    override fun getRenderHandler(): CefRenderHandler = this

    /**
     * DevTools are not offered for this browser, so callers always get null.
     */
    override fun createDevToolsBrowser(
        client: CefClient?,
        url: String?,
        context: CefRequestContext?,
        parent: CefBrowser_N?,
        inspectAt: Point?,
    ): CefBrowser_N? = null

    override fun createScreenshot(nativeResolution: Boolean): java.util.concurrent.CompletableFuture<java.awt.image.BufferedImage> =
        java.util.concurrent.CompletableFuture.failedFuture(UnsupportedOperationException("No screenshots of a windowless browser"))

    /** The page's size in view pixels ([width] by [height]) at [scale] device pixels each. */
    fun resize(
        width: Int,
        height: Int,
        scale: Double,
    ) {
        // Scale is stored before the bounds, so the screen info Chromium reads after wasResized
        // already carries it.
        this.scale = scale
        // Width and height are raised to at least 1, so a collapsed view still reports a valid
        // size.
        bounds = Rectangle(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
        // Tells Chromium the view changed; it then reads getViewRect again and repaints at the new
        // size.
        wasResized(bounds.width, bounds.height)
    }

    fun mouse(event: MouseEvent) = sendMouseEvent(event)

    fun wheel(event: MouseWheelEvent) = sendMouseWheelEvent(event)

    fun key(event: KeyEvent) = sendKeyEvent(event)

    override fun getViewRect(browser: CefBrowser?): Rectangle = bounds

    override fun getScreenInfo(
        browser: CefBrowser?,
        info: CefScreenInfo,
    ): Boolean {
        // Reports scale as the device scale factor, a 32-bit depth, 8 bits per component and
        // colour output. The view bounds serve as both the screen rectangle and the available
        // rectangle, so the page treats the view as its whole screen.
        info.Set(scale, 32, 8, false, bounds.bounds, bounds.bounds)
        return true
    }

    /**
     * The view is the whole reported screen, so screen and view coordinates coincide; a new Point
     * is returned rather than the argument itself.
     */
    override fun getScreenPoint(
        browser: CefBrowser?,
        viewPoint: Point,
    ): Point = Point(viewPoint)

    override fun onPopupShow(
        browser: CefBrowser?,
        show: Boolean,
    ) {
        // Hiding a popup clears it in the view; showing one does nothing until onPopupSize
        // supplies its rectangle.
        if (!show) view.onPopup(null)
    }

    override fun onPopupSize(
        browser: CefBrowser?,
        size: Rectangle?,
    ) {
        view.onPopup(size)
    }

    override fun onPaint(
        browser: CefBrowser?,
        popup: Boolean,
        dirtyRects: Array<out Rectangle>?,
        buffer: ByteBuffer,
        width: Int,
        height: Int,
    ) {
        // With no listeners, no paint event object is built.
        if (paintListeners.isEmpty()) return
        // The dirty-rectangle array is copied, while the pixel buffer is passed along as is.
        val event = CefPaintEvent(this, popup, dirtyRects?.let { arrayOf(*it) }, buffer, width, height)
        paintListeners.forEach { it.accept(event) }
    }

    override fun addOnPaintListener(listener: Consumer<CefPaintEvent>) {
        paintListeners.add(listener)
    }

    /**
     * Replaces every listener with this one, including the view's frame listener added by
     * OffscreenCefBrowser.
     */
    override fun setOnPaintListener(listener: Consumer<CefPaintEvent>) {
        paintListeners.clear()
        paintListeners.add(listener)
    }

    override fun removeOnPaintListener(listener: Consumer<CefPaintEvent>) {
        paintListeners.remove(listener)
    }

    override fun onCursorChange(
        browser: CefBrowser?,
        cursorType: Int,
    ): Boolean {
        // Passes the cursor type to the view, and true tells Chromium the change was handled here.
        view.onCursor(cursorType)
        return true
    }

    // Dragging out of the page is not offered: false cancels it.
    override fun startDragging(
        browser: CefBrowser?,
        dragData: CefDragData?,
        mask: Int,
        x: Int,
        y: Int,
    ): Boolean = false

    /**
     * Left empty because a drag never starts, so there is no drag cursor to update.
     */
    override fun updateDragCursor(
        browser: CefBrowser?,
        operation: Int,
    ) {}
}
