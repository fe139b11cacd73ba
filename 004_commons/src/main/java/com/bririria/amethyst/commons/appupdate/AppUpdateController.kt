/*
 * Sets the contract for app updates. A controller exposes the version, update method, progress
 * state and stored settings as flows, and takes commands to check, skip, install and restart.
 * Sources find releases, installers download and apply them, and persistence keeps settings
 * between starts. Package types map release MIME types to file extensions. Failures carry the
 * failed step through UpdateInstallException. DesktopRelease decides the stable channel and builds
 * a release page address from an environment variable.
 */
package com.bririria.amethyst.commons.appupdate

import kotlinx.coroutines.flow.StateFlow

/** What the update prompt and the settings section read and drive: [AppUpdateManager] is it. */
interface AppUpdateController {
    val currentVersion: String
    val method: UpdateMethod
    val state: StateFlow<AppUpdateState>
    val autoCheck: StateFlow<Boolean>
    val skippedVersion: StateFlow<String?>

    /** Unix seconds of the last check that got an answer; 0 for never. */
    val lastCheckAt: StateFlow<Long>

    fun setAutoCheck(enabled: Boolean)

    fun skip(version: String)

    fun checkNow()

    fun install()

    fun restartToUpdate()
}

/** How this installation is updated. */
sealed interface UpdateMethod {
    /** The app downloads the new version and puts it in place itself. */
    data object SelfInstall : UpdateMethod

    /** The app downloads the package and hands it to the system's installer. */
    data object SystemInstaller : UpdateMethod

    /** A package manager updates it: [command] does it. */
    data class PackageManager(
        val name: String,
        val command: String,
    ) : UpdateMethod

    /** The app runs from where it cannot replace itself (a macOS disk image): move it first. */
    data object MoveToApplications : UpdateMethod

    /** The user downloads the new version from the release page. */
    data object DownloadPage : UpdateMethod
}

/** Whether the app can install an update itself with this method. */
val UpdateMethod.canInstall: Boolean
    get() = this == UpdateMethod.SelfInstall || this == UpdateMethod.SystemInstaller

/** The platform this build runs on (NIP-82 `f`, e.g. `linux-x86_64`) and the package types it installs, preferred first. */
data class UpdateTarget(
    val platform: String,
    val packages: List<DesktopPackage>,
)

/** Where releases are looked up. */
interface UpdateSource {
    /** The newest release above [currentVersion] for [target]; null when there is none. Throws when it cannot answer. */
    suspend fun findUpdate(
        currentVersion: String,
        target: UpdateTarget,
    ): AvailableUpdate?
}

/** An installable file of a release. */
data class UpdateAsset(
    val url: String,
    val sha256: String,
    val sizeInBytes: Long?,
    val packageType: DesktopPackage?,
    val filename: String?,
)

/** The kinds of package a desktop release ships, with their MIME type and file extension. */
enum class DesktopPackage(
    val mimeType: String,
    val extension: String,
) {
    /**
     * Declared order matters, because fromMimeType returns the first entry whose type matches.
     */
    APPIMAGE("application/vnd.appimage", "AppImage"),
    LINUX_TAR("application/gzip", "tar.gz"),
    DEB("application/vnd.debian.binary-package", "deb"),
    RPM("application/x-rpm", "rpm"),
    MAC_DMG("application/x-apple-diskimage", "dmg"),
    WINDOWS_MSI("application/x-msi", "msi"),
    WINDOWS_ZIP("application/zip", "zip"),
    ;

    companion object {
        /**
         * Compares after trimming and ignoring case, so " Application/Zip" gives WINDOWS_ZIP. Null
         * or an unknown type gives null.
         */
        fun fromMimeType(mimeType: String?): DesktopPackage? = entries.firstOrNull { it.mimeType.equals(mimeType?.trim(), ignoreCase = true) }
    }
}

/** Why an update step failed. */
enum class UpdateFailure {
    CHECK_FAILED,
    DOWNLOAD_FAILED,
    VERIFICATION_FAILED,
    NOT_WRITABLE,
    INSTALL_FAILED,
}

/**
 * Carries the step that failed, so callers can tell failures apart without reading the message.
 */
class UpdateInstallException(
    val failure: UpdateFailure,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)

/** Downloads and puts in place an update; [prepare] reports the bytes read of the total. */
interface AppUpdateInstaller {
    suspend fun prepare(
        update: AvailableUpdate,
        onProgress: (Long, Long) -> Unit,
    )

    fun applyAndRestart(update: AvailableUpdate)
}

/** The update settings kept between starts. */
data class AppUpdateSettings(
    val autoCheck: Boolean,
    val skippedVersion: String?,
    val lastCheckAt: Long,
)

/**
 * Loads and saves the three update settings together as one record.
 */
interface AppUpdateSettingsPersistence {
    suspend fun load(): AppUpdateSettings

    suspend fun save(settings: AppUpdateSettings)
}

/** The desktop app's releases: the stable channel, and the page of a version. */
object DesktopRelease {
    /** NIP-82's default channel, `main`, is the stable one. */
    fun isStableChannel(channel: String?): Boolean = channel == null || channel == "main"

    /** The page of [version] from the `AMETHYST_RELEASE_PAGE` setting (`{version}` in it is replaced); empty when unset. */
    fun releasePage(version: String): String = System.getenv("AMETHYST_RELEASE_PAGE")?.replace("{version}", version) ?: ""
}
