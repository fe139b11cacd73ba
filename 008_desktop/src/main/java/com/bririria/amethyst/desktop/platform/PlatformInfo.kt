package com.bririria.amethyst.desktop.platform

import java.util.Locale

/** The desktop operating systems the app tells apart. */
enum class Platform {
    LINUX,
    MACOS,
    WINDOWS,
    OTHER,
    ;

    val isLinux: Boolean get() = this == LINUX
}

/** Facts about the machine the app runs on. */
object PlatformInfo {
    /** The operating system, read once from `os.name`. */
    val host: Platform by lazy {
        val name = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
        when {
            name.startsWith("linux") -> Platform.LINUX
            name.startsWith("mac") || name.startsWith("darwin") -> Platform.MACOS
            name.startsWith("windows") -> Platform.WINDOWS
            else -> Platform.OTHER
        }
    }
}
