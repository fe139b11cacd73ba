package com.bririria.amethyst.desktop.platform

import com.bririria.quartz.utils.Log

import java.awt.Toolkit
import java.io.File
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel

private const val WAYLAND_TOOLKIT = "sun.awt.wl.WLToolkit"

private const val DECORATION_STYLE = "sun.awt.wl.WindowDecorationStyle"

/**
 * Wayland toolkit selection and decoration preference.
 */
object WaylandDisplay {
    /**
     * Evaluated once; the first read of isActive also sets the decoration preference as a side
     * effect.
     */
    private val activeState: Boolean by lazy {
        val active = Toolkit.getDefaultToolkit().javaClass.name == WAYLAND_TOOLKIT
        if (active) preferServerSideDecorations()
        active
    }

    /** True when the running AWT toolkit is WLToolkit. */
    val isActive: Boolean get() = activeState

    /**
     * Asks WLToolkit for server-side decorations when the compositor offers them, unless the
     * decoration style was already set.
     */
    private fun preferServerSideDecorations() {
        // An explicitly configured decoration style always wins over the compositor query.
        if (System.getProperty(DECORATION_STYLE) != null) return

        val available =
            try {
                // Reflection because WLToolkit exists only in some runtimes; a null or non-Boolean
                // result counts as unavailable.
                Class.forName(WAYLAND_TOOLKIT).getMethod("isSSDAvailable").invoke(null) as? Boolean ?: false
            } catch (e: ReflectiveOperationException) {
                Log.w("WaylandDisplay", "Could not ask the compositor for its window decorations", e)
                false
            }

        if (available) {
            System.setProperty(DECORATION_STYLE, "server")
        }
    }

    /**
     * Picks the Wayland toolkit on Linux when a compositor answers and the runtime ships
     * WLToolkit, before Compose creates the primary frame.
     */
    fun configure() {
        if (!PlatformInfo.host.isLinux) return
        // AMETHYST_X11=1 keeps the X11 toolkit.
        if (System.getenv("AMETHYST_X11") == "1") return
        // The socket check comes first, so the toolkit is not probed when no compositor answers.
        if (!hasWaylandSocket()) return
        if (!runtimeHasWaylandToolkit()) return

        // Only takes effect if set before AWT creates its default toolkit.
        System.setProperty("awt.toolkit.name", "WLToolkit")
        // A blank FLATPAK_ID falls back to the fixed id.
        val appId = System.getenv("FLATPAK_ID")?.takeIf { it.isNotBlank() } ?: "Amethyst"
        System.setProperty("awt.app.id", appId)

        // Window shadows are off unless already configured.
        if (System.getProperty("sun.awt.wl.Shadow") == null) {
            System.setProperty("sun.awt.wl.Shadow", "false")
        }

        // Software rendering unless a render API was chosen explicitly.
        if (System.getProperty("skiko.renderApi") == null &&
            System.getenv("SKIKO_RENDER_API") == null
        ) {
            // Applies only when neither the system property nor the environment variable picked a
            // render API.
            System.setProperty("skiko.renderApi", "SOFTWARE")
        }
    }

    /**
     * True only when an actual compositor answers on the socket, not merely when the variable is set.
     */
    private fun hasWaylandSocket(): Boolean {
        val display = System.getenv("WAYLAND_DISPLAY")?.takeIf { it.isNotBlank() } ?: return false

        val socket =
            if (display.startsWith("/")) {
                File(display)
            } else {
                val runtime = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() } ?: return false
                File(runtime, display)
            }

        // A missing socket file fails fast without attempting a connect.
        if (!socket.exists()) return false

        return try {
            // A successful connect proves a listener exists; use closes the channel on success and
            // failure alike.
            SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
                channel.connect(UnixDomainSocketAddress.of(socket.toPath()))
            }
            true
        } catch (e: IOException) {
            Log.w("WaylandDisplay", "No compositor answers on ${socket.path}; using X11", e)
            false
        }
    }

    /**
     * Checks that the WLToolkit class exists in the runtime without initializing it.
     */
    private fun runtimeHasWaylandToolkit(): Boolean =
        try {
            // initialize = false keeps WLToolkit's static initializers from running during the
            // probe.
            Class.forName(WAYLAND_TOOLKIT, false, ClassLoader.getSystemClassLoader())
            true
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: LinkageError) {
            // A class that is present but fails to link counts as missing.
            false
        }
}
