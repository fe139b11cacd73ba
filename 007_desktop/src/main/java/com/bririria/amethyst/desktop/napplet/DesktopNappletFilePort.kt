package com.bririria.amethyst.desktop.napplet

import com.bririria.amethyst.commons.napplet.fs.NappletFilePort
import com.bririria.amethyst.commons.napplet.fs.NappletFsChunk
import com.bririria.amethyst.commons.napplet.fs.NappletFsException
import com.bririria.amethyst.commons.napplet.fs.NappletFsPaths
import com.bririria.amethyst.commons.napplet.fs.NappletFsPickOptions
import com.bririria.amethyst.commons.napplet.fs.NappletFsWriteMode
import com.bririria.amethyst.commons.napplet.fs.NappletPickedFile
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FileNotFoundException
import java.io.FilenameFilter
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop [NappletFilePort] — picks files with AWT's [FileDialog] and moves bytes with
 * [RandomAccessFile] / atomic same-volume renames.
 *
 * - **`pick_open`** — [FileDialog]: a real native system open panel.
 * - **`pick_save`** — [FileDialog] in `SAVE` mode: a real native system save panel.
 *
 * Every read / write goes straight to the picked file in chunks. Writes use
 * [StandardCopyOption.ATOMIC_MOVE] (same-volume write-then-rename) for full replace.
 *
 * [guard] only ever surfaces `not-found` / `permission-denied`.
 */
class DesktopNappletFilePort(
    /**
     * The window that parents each native file dialog, resolved on the main dispatcher at pick time
     * (called as `owner()`) — so a dialog is modal to the frame, not the whole desktop. It defaults
     * to `null` (an unparented top-level dialog) so a caller with no window to hand still works.
     */
    private val owner: () -> Frame? = { null },
) : NappletFilePort {
    override suspend fun pickOpen(
        options: NappletFsPickOptions,
        multiple: Boolean,
    ): List<NappletPickedFile>? {
        val picked =
            withContext(Dispatchers.Main) {
                val dialog = FileDialog(owner(), options.description.orEmpty(), FileDialog.LOAD)
                dialog.isMultipleMode = multiple
                extensionFilter(options)?.let { dialog.filenameFilter = it }
                dialog.isVisible = true
                dialog.files?.toList().orEmpty()
            }
        // A cancelled dialog returns null rather than an empty list.
        if (picked.isEmpty()) return null
        return picked.map { f ->
            NappletPickedFile(
                handle = f.absolutePath,
                name = f.name,
                size = f.length(),
                writable = f.canWrite(),
            )
        }
    }

    override suspend fun pickSave(options: NappletFsPickOptions): NappletPickedFile? {
        val target =
            withContext(Dispatchers.Main) {
                val dialog = FileDialog(owner(), options.description.orEmpty(), FileDialog.SAVE)
                options.suggestedName?.let { dialog.file = NappletFsPaths.sanitizeName(it) }
                dialog.isVisible = true
                // A cancelled save dialog has no file, so the pick returns null.
                val name = dialog.file ?: return@withContext null
                val dirPath = dialog.directory ?: return@withContext null
                File(dirPath, name)
            } ?: return null
        // A saved file may not exist yet until the first write — report it without a size.
        return NappletPickedFile(handle = target.absolutePath, name = target.name, writable = true)
    }

    override suspend fun size(handle: String): Long =
        withContext(Dispatchers.IO) {
            val f = File(handle)
            // Directories fail isFile too and are reported as not-found.
            if (!f.isFile) throw NappletFsException("not-found")
            f.length()
        }

    override suspend fun read(
        handle: String,
        offset: Long,
        length: Int,
    ): NappletFsChunk =
        withContext(Dispatchers.IO) {
            guard {
                RandomAccessFile(handle, "r").use { raf ->
                    val totalSize = raf.length()
                    // An offset at or past the end yields an empty chunk with the real size, not
                    // an error.
                    if (offset >= totalSize) return@guard NappletFsChunk(ByteArray(0), totalSize)
                    // For size 100, offset 90, length 50, this reads 10 bytes; the result never
                    // exceeds length, so toInt cannot overflow.
                    val toRead = minOf(length.toLong(), totalSize - offset).toInt()
                    val buf = ByteArray(toRead)
                    raf.seek(offset)
                    raf.readFully(buf)
                    NappletFsChunk(buf, totalSize)
                }
            }
        }

    override suspend fun write(
        handle: String,
        data: ByteArray,
        mode: NappletFsWriteMode,
    ): Long =
        withContext(Dispatchers.IO) {
            guard {
                when (mode) {
                    NappletFsWriteMode.Replace -> replace(File(handle), data)
                    NappletFsWriteMode.Append ->
                        RandomAccessFile(handle, "rw").use { raf ->
                            val at = raf.length()
                            try {
                                raf.seek(at)
                                raf.write(data)
                            } catch (e: IOException) {
                                // Roll back a partial append, best-effort.
                                runCatching { raf.setLength(at) }
                                throw e
                            }
                            // Returns the file's new total length, not the bytes written.
                            raf.length()
                        }
                    is NappletFsWriteMode.Patch ->
                        RandomAccessFile(handle, "rw").use { raf ->
                            raf.seek(mode.offset)
                            raf.write(data)
                            raf.length()
                        }
                }
            }
        }

    /**
     * Full replace: stage in a sibling `.<name>.part`, then `ATOMIC_MOVE` over the target so a
     * crash never leaves a half-written original. Destination permissions carry over best-effort.
     * If the sibling can't be staged, the target is overwritten in place instead.
     */
    private fun replace(
        input: File,
        data: ByteArray,
    ): Long {
        // Resolve symlinks first so the rename replaces the file a link points at, not the link
        // itself, and the staging file lands beside that real file.
        val target = if (input.exists()) input.toPath().toRealPath() else input.toPath()
        // Same directory as the target keeps the move on one volume; "notes.txt" stages as
        // ".notes.txt.part".
        val temp = target.resolveSibling(".${target.fileName}.part")
        val staged =
            try {
                Files.write(temp, data) // CREATE + TRUNCATE_EXISTING
                true
            } catch (_: IOException) {
                // A failed write can leave a partial staging file behind.
                discardStaged(temp)
                false
            }
        if (!staged) {
            // Truncate before writing so a shorter payload leaves none of the old tail bytes.
            RandomAccessFile(target.toFile(), "rw").use { raf ->
                raf.setLength(0)
                raf.write(data)
            }
            return data.size.toLong()
        }
        try {
            if (Files.exists(target)) {
                // Only an existing target has permissions to copy; runCatching covers filesystems
                // without POSIX attributes.
                runCatching { Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(target)) }
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Some filesystems cannot rename atomically; a plain replacing move still lands
                // the data.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the staging file is gone and this does nothing; after a
            // failed move it removes the orphan.
            discardStaged(temp)
        }
        return data.size.toLong()
    }

    /** Deletes a leftover staging file, best-effort. */
    private fun discardStaged(temp: Path) {
        // NOFOLLOW_LINKS means a symlink sitting at the staging name is never followed or deleted.
        if (Files.isRegularFile(temp, LinkOption.NOFOLLOW_LINKS)) {
            runCatching { Files.delete(temp) }
        }
    }

    /**
     * Builds an AWT [FilenameFilter] from the accept extensions, or null when there are none or
     * any type is extension-less (pick anything). Extensions lose any leading dot and compare
     * case-insensitively.
     */
    private fun extensionFilter(options: NappletFsPickOptions): FilenameFilter? {
        // One extension-less type means anything may be picked, so no filter.
        if (options.accept.isEmpty() || options.accept.any { it.extension.isNullOrBlank() }) return null
        val exts = options.accept.mapNotNull { it.extension?.removePrefix(".")?.lowercase() }.toSet()
        // "Photo.JPG" yields "jpg" and matches an accept of ".jpg".
        return FilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in exts }
    }

    // Only these two exceptions are mapped; any other IOException propagates unchanged.
    private inline fun <T> guard(block: () -> T): T =
        try {
            block()
        } catch (_: FileNotFoundException) {
            throw NappletFsException("not-found")
        } catch (_: SecurityException) {
            throw NappletFsException("permission-denied")
        }
}
