/*
 * Decides how the running app was installed and derives how it updates. detect reads environment
 * variables and the jpackage launcher path to pick a channel. method maps that channel to an
 * update method. target gives the platform string and the package types an update must match.
 * Flatpak and Development ask for no packages at all.
 */
package com.bririria.amethyst.desktop.update

import com.bririria.amethyst.commons.appupdate.DesktopPackage
import com.bririria.amethyst.commons.appupdate.UpdateMethod
import com.bririria.amethyst.commons.appupdate.UpdateTarget
import java.io.File

/** How this copy of the app was installed, which decides how it is updated. */
sealed interface InstallChannel {
    /** A Linux AppImage: the one [file] is replaced. */
    data class AppImage(
        val file: File,
    ) : InstallChannel

    /** An unpacked archive in [appDir], started by [launcher]. */
    data class PortableFolder(
        val appDir: File,
        val launcher: File,
        val packageType: DesktopPackage,
    ) : InstallChannel

    /** A macOS `.app` [bundle]. */
    data class MacApp(
        val bundle: File,
    ) : InstallChannel

    /** Installed by a Windows MSI; [launcher] starts it. */
    data class WindowsMsi(
        val launcher: File,
    ) : InstallChannel

    /** Installed by a Linux system package (deb or rpm); [launcher] starts it. */
    data class SystemPackage(
        val launcher: File,
    ) : InstallChannel

    /** Installed from Flathub as [appId]; Flatpak updates it. */
    data class Flatpak(
        val appId: String,
    ) : InstallChannel

    /** Run from the build (not an installed package): nothing to update in place. */
    data object Development : InstallChannel

    /**
     * Copies that own their files (AppImage, portable folder, macOS bundle) install updates
     * themselves. MSI and system packages go through the system installer. Flatpak is left to its
     * package manager with the command shown. A run from the build only points to the download
     * page.
     */
    val method: UpdateMethod
        get() =
            when (this) {
                is AppImage, is PortableFolder, is MacApp -> UpdateMethod.SelfInstall
                is WindowsMsi, is SystemPackage -> UpdateMethod.SystemInstaller
                is Flatpak -> UpdateMethod.PackageManager("Flatpak", "flatpak update $appId")
                Development -> UpdateMethod.DownloadPage
            }

    /** This machine's platform and the package types this channel installs. */
    fun target(
        osName: String = System.getProperty("os.name", ""),
        osArch: String = System.getProperty("os.arch", ""),
    ): UpdateTarget {
        val os = osName.lowercase()
        // ARM 64 is called arm64 on macOS and aarch64 elsewhere; every other arch value maps to
        // x86_64. For example, "Mac OS X" with "aarch64" gives darwin-arm64.
        val arch = if (osArch in setOf("aarch64", "arm64")) (if (os.startsWith("mac")) "arm64" else "aarch64") else "x86_64"
        val platform =
            when {
                os.startsWith("mac") -> "darwin-$arch"
                os.startsWith("windows") -> "windows-$arch"
                else -> "linux-$arch"
            }
        val packages =
            when (this) {
                is AppImage -> listOf(DesktopPackage.APPIMAGE)
                is PortableFolder -> listOf(packageType)
                is MacApp -> listOf(DesktopPackage.MAC_DMG)
                is WindowsMsi -> listOf(DesktopPackage.WINDOWS_MSI)
                is SystemPackage -> listOf(if (File("/usr/bin/rpm").exists() && !File("/usr/bin/dpkg").exists()) DesktopPackage.RPM else DesktopPackage.DEB)
                is Flatpak, Development -> emptyList()
            }
        return UpdateTarget(platform, packages)
    }

    companion object {
        /**
         * The channel of the running app: an AppImage (`APPIMAGE`), a Flatpak (`FLATPAK_ID`), a
         * jpackage install (`jpackage.app-path`); anything else runs from the build.
         */
        fun detect(
            env: (String) -> String? = System::getenv,
            appPath: String? = System.getProperty("jpackage.app-path"),
        ): InstallChannel {
            // APPIMAGE is checked first and FLATPAK_ID second, so either one wins over the
            // jpackage path; with no path at all, the app counts as a build run.
            env("APPIMAGE")?.let { return AppImage(File(it)) }
            env("FLATPAK_ID")?.let { return Flatpak(it) }
            val launcher = appPath?.let(::File) ?: return Development
            val os = System.getProperty("os.name", "").lowercase()
            return when {
                // Walks up from the launcher through its parent folders to the first one named
                // *.app; if none is found, the channel falls back to Development.
                os.startsWith("mac") -> generateSequence(launcher) { it.parentFile }.firstOrNull { it.name.endsWith(".app") }?.let(::MacApp) ?: Development
                os.startsWith("windows") -> WindowsMsi(launcher)
                // Launchers under /opt/ or /usr/ count as a deb or rpm install. Any other launcher
                // is a portable tar folder rooted at the launcher's grandparent, so
                // /x/Amethyst/bin/Amethyst gives /x/Amethyst.
                launcher.path.startsWith("/opt/") || launcher.path.startsWith("/usr/") -> SystemPackage(launcher)
                else -> PortableFolder(launcher.parentFile.parentFile, launcher, DesktopPackage.LINUX_TAR)
            }
        }
    }
}
