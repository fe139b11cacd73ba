/*
 * Stages a downloaded desktop update according to how the app was installed, then hands the final
 * swap to a detached helper and quits. prepare runs on the IO dispatcher, downloads the asset, and
 * unpacks or checks it into one Staged variant chosen by the channel. Only a complete result is
 * stored in the shared volatile field. applyAndRestart reads that field and requires its version
 * to match. It then builds a helper command for the variant and the OS, and calls quit only if no
 * IOException was raised. cleanUp removes what these steps leave behind, and the companion holds
 * the name and zip-path guards used while staging.
 */
package com.bririria.amethyst.desktop.update

import com.bririria.amethyst.commons.appupdate.AppUpdateInstaller
import com.bririria.amethyst.commons.appupdate.AvailableUpdate
import com.bririria.amethyst.commons.appupdate.DesktopPackage
import com.bririria.amethyst.commons.appupdate.UpdateFailure
import com.bririria.amethyst.commons.appupdate.UpdateInstallException
import com.bririria.quartz.utils.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a downloaded package into a running update, then quits so a helper script
 * can finish the replacement.
 *
 * The sequence is [prepare] then [applyAndRestart]. `prepare` downloads and stages
 * the new version. `applyAndRestart` starts a detached helper script, given this
 * process id, that puts the package in place and relaunches. We quit only after the
 * helper started without an error.
 */
class DesktopUpdateInstaller(
    /** What kind of install this is. */
    private val channel: InstallChannel,
    /** Downloads the package. */
    private val downloader: UpdateDownloader,
    /** Scratch space for downloads and the helper's log. */
    private val updatesDir: File,
    /** Shuts the app down. */
    private val quit: () -> Unit,
) : AppUpdateInstaller {

    // What prepare() staged, keyed by the version it is for.
    @Volatile
    private var staged: Staged? = null

    /**
     * Each variant carries exactly what applyAndRestart needs to build one helper command; because
     * the interface is sealed, the when there covers every case without an else branch.
     */
    private sealed interface Staged {
        /**
         * Compared with the requested update's version in applyAndRestart, so a stage left over
         * from a different version is refused rather than applied.
         */
        val version: String

        /** Linux AppImage: one file swapped over one file. */
        class ReplaceFile(
            override val version: String,
            val staged: File,
            val target: File,
        ) : Staged

        /** Every folder layout: Windows ZIP, Linux tar, and macOS `.app` (which is a
         *  directory we launch with `open`). */
        class SwapFolder(
            override val version: String,
            val current: File,
            val replacement: File,
            /** What to start after the swap: the executable on Windows/Linux, the
             *  bundle for `open` on macOS. */
            val relaunch: List<String>,
        ) : Staged

        /** Windows MSI, run by the helper script. */
        class Msi(
            override val version: String,
            val msi: File,
            val launcher: File,
        ) : Staged

        /** A system package, installed by the helper script. */
        class SystemPackage(
            override val version: String,
            val file: File,
            val launcher: File,
        ) : Staged
    }

    /**
     * Throws UpdateInstallException for a missing asset, an unwritable install folder, a channel
     * the app does not update, or a failed check; in every such case staged keeps its earlier
     * value, because it is assigned only after the block returns.
     */
    override suspend fun prepare(
        update: AvailableUpdate,
        onProgress: (Long, Long) -> Unit,
    ) {
        // A missing asset fails before any download or file system work.
        val asset = update.asset ?: throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "Nothing to install")
        // Falls back to a name built from the version when the feed gives none.
        val safeName = safeName(asset.filename ?: "amethyst-${update.version}.${asset.packageType?.extension ?: "bin"}")

        // Every branch blocks on downloads, external tools or disk, so the whole selection runs on
        // the IO dispatcher and yields a single Staged value.
        val result: Staged = withContext(Dispatchers.IO) {
            when (val c = channel) {
                is InstallChannel.AppImage -> {
                    // The staged copy sits in the AppImage's own folder, which the ATOMIC_MOVE in
                    // applyAndRestart relies on; a file with no parent counts as unwritable.
                    val dir = c.file.parentFile ?: throw notWritable(c.file)
                    if (!dir.canWrite()) throw notWritable(dir)
                    // A hidden sibling named after the AppImage, e.g. .Amethyst.AppImage for
                    // Amethyst.AppImage; cleanUp deletes this same name.
                    val next = File(dir, ".${c.file.name}.update")
                    val downloaded = downloader.download(asset, next, onProgress)
                    // ownerOnly is false, so the file becomes executable for every user before it
                    // is moved over the target.
                    downloaded.setExecutable(true, false)
                    Staged.ReplaceFile(update.version, downloaded, c.file)
                }

                is InstallChannel.PortableFolder -> {
                    // Extract next to the install.
                    val parent = c.appDir.parentFile ?: throw notWritable(c.appDir)
                    if (!parent.canWrite()) throw notWritable(parent)
                    // Any earlier unpack folder is wiped first, so a stale extraction cannot be
                    // picked up as the new app; the download then lands inside it under the
                    // sanitized name.
                    val unpack = File(parent, ".amethyst-update").apply { deleteRecursively() }
                    val archive = downloader.download(asset, File(unpack, safeName), onProgress)
                    val extracted = File(unpack, "extract")
                    when (c.packageType) {
                        // Only the Windows ZIP type uses the in-process unzip; every other package
                        // type is treated as a gzip tarball for the system tar.
                        DesktopPackage.WINDOWS_ZIP -> unzip(archive, extracted)
                        else -> untar(archive, extracted)
                    }
                    // The archive is removed once extracted, leaving only the extract folder to
                    // swap from.
                    archive.delete()
                    // The archive wraps the app in one folder; find the launcher to swap.
                    val launcherRelative = c.launcher.relativeTo(c.appDir).path
                    // The first top-level folder holding a regular file at that path becomes the
                    // replacement; staging fails if listFiles returns null or nothing matches.
                    val replacement =
                        extracted
                            .listFiles()
                            ?.firstOrNull { File(it, launcherRelative).isFile }
                            ?: throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "No $launcherRelative in the archive")
                    // The launcher is marked executable for all users before the swap.
                    File(replacement, launcherRelative).setExecutable(true, false)
                    // relaunch holds only the launcher path, which the Windows branch of
                    // applyAndRestart reads with single().
                    Staged.SwapFolder(update.version, c.appDir, replacement, listOf(c.launcher.absolutePath))
                }

                is InstallChannel.MacApp -> {
                    val parent = c.bundle.parentFile ?: throw notWritable(c.bundle)
                    // The bundle's parent must be writable because the replacement is staged
                    // beside the bundle.
                    if (!parent.canWrite()) throw notWritable(parent)
                    // The disk image itself goes to updatesDir, not next to the app.
                    val dmg = downloader.download(asset, File(updatesDir, safeName), onProgress)
                    // Stage inside the install's own folder.
                    val replacement = File(parent, ".${c.bundle.name}.update")
                    // Mounts, verifies and copies the app; any exception it throws leaves staged
                    // untouched.
                    stageFromDmg(dmg, c.bundle, replacement)
                    // Reached only after a successful copy, since stageFromDmg throws on every
                    // failure.
                    dmg.delete()
                    // Relaunch goes through open with the bundle path.
                    Staged.SwapFolder(update.version, c.bundle, replacement, listOf("open", c.bundle.absolutePath))
                }

                is InstallChannel.WindowsMsi -> {
                    // MSI and system packages are downloaded into updatesDir as they are;
                    // installing them is left entirely to the helper.
                    val msi = downloader.download(asset, File(updatesDir, safeName), onProgress)
                    Staged.Msi(update.version, msi, c.launcher)
                }

                is InstallChannel.SystemPackage -> {
                    val file = downloader.download(asset, File(updatesDir, safeName), onProgress)
                    Staged.SystemPackage(update.version, file, c.launcher)
                }

                is InstallChannel.Flatpak, InstallChannel.Development ->
                    throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "$c is not updated by the app")
            }
        }
        // Publish only once the staged update is complete.
        staged = result
    }

    /**
     * Must follow a successful prepare for the same version. Only IOExceptions from the move,
     * script writing or spawning are converted to UpdateInstallException; once nothing has been
     * thrown, the process quits, and the helper, which was given the pid, completes the work.
     */
    override fun applyAndRestart(update: AvailableUpdate) {
        // A stage for another version, or no stage at all, is rejected before anything is moved.
        val ready =
            staged?.takeIf { it.version == update.version }
                ?: throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "Update ${update.version} is not staged")
        // This JVM's own pid is handed to the helper command.
        val pid = ProcessHandle.current().pid()
        // The log passed to spawnDetached is update.log, which cleanUp spares; mkdirs ensures
        // updatesDir exists before a script is written there.
        val log = File(updatesDir, "update.log").also { it.parentFile.mkdirs() }

        try {
            when (ready) {
                is Staged.ReplaceFile -> {
                    // For an AppImage the replacement happens here, in process, by an atomic move
                    // that overwrites the target, so the helper only has to launch it; a failed
                    // move becomes INSTALL_FAILED and the app keeps running.
                    Files.move(ready.staged.toPath(), ready.target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                    val script = UpdateHelperScripts.writeUnix(updatesDir)
                    spawnDetached(UpdateHelperScripts.unixCommand(script, pid, "launch", emptyList(), listOf(ready.target.absolutePath)), log)
                }

                is Staged.SwapFolder -> {
                    // Windows gets named parameters and a single launcher file, while other
                    // systems get positional arguments and the full relaunch list, e.g. open plus
                    // the bundle path on macOS.
                    if (isWindows()) {
                        val script = UpdateHelperScripts.writeWindows(updatesDir)
                        spawnDetached(
                            UpdateHelperScripts.windowsCommand(
                                script,
                                pid,
                                "swap",
                                mapOf("Current" to ready.current.absolutePath, "Replacement" to ready.replacement.absolutePath),
                                File(ready.relaunch.single()),
                            ),
                            log,
                        )
                    } else {
                        val script = UpdateHelperScripts.writeUnix(updatesDir)
                        spawnDetached(
                            UpdateHelperScripts.unixCommand(
                                script,
                                pid,
                                "swap",
                                listOf(ready.current.absolutePath, ready.replacement.absolutePath),
                                ready.relaunch,
                            ),
                            log,
                        )
                    }
                }

                is Staged.Msi -> {
                    val script = UpdateHelperScripts.writeWindows(updatesDir)
                    // The msi action receives the package path and the launcher to start
                    // afterwards.
                    spawnDetached(UpdateHelperScripts.windowsCommand(script, pid, "msi", mapOf("Package" to ready.msi.absolutePath), ready.launcher), log)
                }

                is Staged.SystemPackage -> {
                    // The package action receives the downloaded file path and the launcher to
                    // start afterwards.
                    val script = UpdateHelperScripts.writeUnix(updatesDir)
                    spawnDetached(
                        UpdateHelperScripts.unixCommand(script, pid, "package", listOf(ready.file.absolutePath), listOf(ready.launcher.absolutePath)),
                        log,
                    )
                }
            }
        } catch (e: IOException) {
            // The cause is attached, and quit is never reached on this path.
            throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, e.message ?: "could not start the update", e)
        }

        Log.i(TAG) { "Quitting to finish the update to ${update.version}" }
        // Reached only when no exception was thrown while starting the helper.
        quit()
    }

    /**
     * Removes what an earlier update left behind: everything in [updatesDir] but the
     * helper's log, and the staged copies next to the install.
     */
    fun cleanUp() {
        // Any Exception is logged and swallowed, so a failed cleanup never reaches the caller.
        try {
            // update.log survives so the previous helper's output stays readable; listFiles
            // returns null for a missing folder, which skips this step.
            updatesDir.listFiles()?.filter { it.name != "update.log" }?.forEach { it.deleteRecursively() }
            // These names match the ones prepare stages beside each install; the other channels
            // stage only inside updatesDir.
            when (val c = channel) {
                is InstallChannel.AppImage -> File(c.file.parentFile, ".${c.file.name}.update").delete()
                is InstallChannel.PortableFolder -> c.appDir.parentFile?.let { File(it, ".amethyst-update").deleteRecursively() }
                is InstallChannel.MacApp -> c.bundle.parentFile?.let { File(it, ".${c.bundle.name}.update").deleteRecursively() }
                else -> {}
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not clean up an earlier update", e)
        }
    }

    // --- macOS ----------------------------------------------------------------

    /**
     * Mounts the downloaded disk image and copies the app out of it into
     * [replacement], after checking who signed it.
     */
    private fun stageFromDmg(
        dmg: File,
        current: File,
        replacement: File,
    ) {
        // Each run gets a fresh temporary mount point.
        val mountPoint = Files.createTempDirectory("amethyst-update-mnt").toFile()
        val attach =
            runCapturing(
                arrayOf("hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen", "-mountpoint", mountPoint.absolutePath, dmg.absolutePath),
            )
        // A failed attach throws before the try block, so the finally block's detach does not run
        // for an image that was never attached.
        if (attach.first != 0) {
            throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "hdiutil attach failed: ${attach.second}")
        }
        try {
            // The first entry ending in .app at the mount root is taken as the new app.
            val newApp =
                mountPoint.listFiles()?.firstOrNull { it.name.endsWith(".app") }
                    ?: throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "No app in the disk image")

            // Replacing an app someone else signed is not an update.
            val mine = teamIdentifier(current)
            val theirs = teamIdentifier(newApp)
            // When the installed app has a team, the new one must report the same team; an
            // installed app with no team accepts any team or none, e.g. mine null and theirs set
            // passes on to the codesign check.
            if (mine != null && mine != theirs) {
                throw UpdateInstallException(UpdateFailure.VERIFICATION_FAILED, "The new app is not signed by team $mine")
            }
            // The deep, strict codesign check runs only when the new app reports a team, so an app
            // with no team is copied without it.
            if (theirs != null) {
                val verify = runCapturing(arrayOf("codesign", "--verify", "--deep", "--strict", newApp.absolutePath))
                if (verify.first != 0) {
                    throw UpdateInstallException(UpdateFailure.VERIFICATION_FAILED, "codesign rejects the new app: ${verify.second}")
                }
            }

            // Clears any earlier staged copy so ditto writes into an empty destination.
            replacement.deleteRecursively()
            // `ditto` keeps symlinks, permissions and extended attributes.
            val copy = runCapturing(arrayOf("ditto", newApp.absolutePath, replacement.absolutePath), timeoutSeconds = 600)
            if (copy.first != 0) {
                throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "ditto failed: ${copy.second}")
            }
        } finally {
            // Detaches with -force and removes the mount point whether the copy succeeded or
            // threw.
            runQuietly(arrayOf("hdiutil", "detach", mountPoint.absolutePath, "-force"), 60)
            mountPoint.delete()
        }
    }

    /** `TeamIdentifier` from `codesign`, or null when the app has none. */
    private fun teamIdentifier(app: File): String? {
        // Only the captured text is used and the exit status is ignored, so any output without a
        // usable TeamIdentifier line yields null.
        val output = runCapturing(arrayOf("codesign", "-dv", "--verbose=2", app.absolutePath)).second
        // E.g. TeamIdentifier=ABC gives ABC, while TeamIdentifier=not set or an empty value gives
        // null.
        return output
            .lineSequence()
            .firstOrNull { it.startsWith("TeamIdentifier=") }
            ?.substringAfter('=')
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != "not set" }
    }

    // --- Linux ----------------------------------------------------------------

    /** Extracts a `.tar.gz` with the system `tar`, rejecting symlinks that lead out of [into]. */
    private fun untar(
        archive: File,
        into: File,
    ) {
        into.mkdirs()
        // The z flag reads gzip input; a nonzero status fails with the tool's captured output.
        val result = runCapturing(arrayOf("tar", "-xzf", archive.absolutePath, "-C", into.absolutePath), timeoutSeconds = 600)
        if (result.first != 0) throw UpdateInstallException(UpdateFailure.INSTALL_FAILED, "tar failed: ${result.second}")
        val problems =
            into.walkTopDown().any {
                Files.isSymbolicLink(it.toPath()) &&
                    !it.canonicalFile.toPath().startsWith(into.canonicalFile.toPath())
            }
        if (problems) {
            throw UpdateInstallException(UpdateFailure.VERIFICATION_FAILED, "The archive links outside its folder")
        }
    }

    // --- Shared ---------------------------------------------------------------

    companion object {
        private const val TAG = "DesktopUpdateInstaller"

        /**
         * Decided by the os.name prefix; the empty default reads as not Windows.
         */
        private fun isWindows(): Boolean = System.getProperty("os.name", "").lowercase().startsWith("windows")

        /**
         * Shared by every writability check in prepare, and always reported as NOT_WRITABLE.
         */
        private fun notWritable(file: File) = UpdateInstallException(UpdateFailure.NOT_WRITABLE, "Cannot write to $file")

        /** Keeps only the file name, and never a path component, from a server string. */
        internal fun safeName(name: String): String =
            name
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .replace("..", "_")
                .ifBlank { "update" }

        /**
         * Streams entries one at a time into the canonical root; an entry whose canonical path
         * falls outside the root throws before anything is written for it. E.g. ../x resolves
         * above the root and is rejected, while a/../b stays inside and is written as b.
         */
        internal fun unzip(
            archive: File,
            into: File,
        ) {
            val root = into.canonicalFile
            root.mkdirs()
            ZipInputStream(BufferedInputStream(archive.inputStream())).use { zip ->
                while (true) {
                    // nextEntry returns null after the last entry, which ends the loop.
                    val entry = zip.nextEntry ?: break
                    val out = File(root, entry.name).canonicalFile
                    // A zip is untrusted input: an entry that resolves outside the
                    // folder is a path traversal attempt.
                    if (!out.toPath().startsWith(root.toPath())) {
                        throw UpdateInstallException(UpdateFailure.VERIFICATION_FAILED, "Archive entry ${entry.name} leaves the folder")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        // Parent folders are created here because an entry's directory entry may
                        // come later or be absent.
                        out.parentFile.mkdirs()
                        // copyTo reads only the current entry's bytes from the zip stream.
                        out.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
        }
    }
}
