package com.bririria.amethyst.commons.drawing

import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Keeps the most recent photo backgrounds the user picked for drawings in [directory],
 * switching to the IO dispatcher on every call.
 *
 * File names are prefixed with the save time (`<epochMs>_<sha256-32>.png`) so they
 * can be sorted chronologically, and a content hash suffix dedupes repeat
 * picks of the same photo.
 */
class DrawingBackgroundStore(
    private val directory: Path,
    private val fileSystem: FileSystem = platformFileSystem,
    private val maxKept: Int = MAX_KEPT,
    private val nowMillis: () -> Long = { TimeUtils.nowMillis() },
) {
    companion object {
        const val MAX_KEPT = 12
        private const val TAG = "DrawingBackgroundStore"
        private const val EXTENSION = ".png"
        private const val NAME_LENGTH = 32
    }

    /** Saved backgrounds, newest first. */
    suspend fun list(): List<Path> = withContext(Dispatchers.IO) {
        // Any listing error yields an empty list, so save then skips both dedupe and trimming.
        try {
            if (!fileSystem.exists(directory)) return@withContext emptyList()
            fileSystem.list(directory)
                .filter { it.name.endsWith(EXTENSION) && savedAt(it) != null }
                .sortedByDescending { savedAt(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not list saved drawing backgrounds", e)
            emptyList()
        }
    }

    /**
     * Saves [png] as the newest background (replacing any existing copy of the same
     * photo) and trims to [maxKept]. Returns the file written.
     */
    suspend fun save(png: ByteArray): Path = withContext(Dispatchers.IO) {
        // Unlike read and delete, save does not catch errors, so IO failures reach the caller.
        fileSystem.createDirectories(directory)
        // Same bytes always give the same 32-hex-character suffix (the first 16 bytes of the
        // digest), which is how a repeat pick of the photo is recognised.
        val hash = sha256(png).toHexKey().take(NAME_LENGTH)
        val target = directory.resolve("${nowMillis()}_$hash$EXTENSION")

        // Drop any earlier copy of the same picture so re-picking it just bumps it.
        list()
            .filter { it.name.endsWith("_$hash$EXTENSION") }
            .forEach { fileSystem.delete(it, mustExist = false) }

        // Written after the old copy is deleted, so the repicked photo survives and gets the new
        // timestamp. Passing false lets it overwrite a file with the same name.
        fileSystem.sink(target, false).buffer().use { it.write(png) }

        // Keep newest-first (already the list order); trim the oldest overflow.
        list().drop(maxKept).forEach { fileSystem.delete(it, mustExist = false) }

        target
    }

    // Returns null for a missing or unreadable file rather than throwing.
    suspend fun read(path: Path): ByteArray? = withContext(Dispatchers.IO) {
        try {
            fileSystem.source(path).buffer().use { it.readByteArray() }
        } catch (e: Exception) {
            Log.w(TAG, "Could not read saved drawing background $path", e)
            null
        }
    }

    // Deleting a missing file is a no-op.
    suspend fun delete(path: Path) = withContext(Dispatchers.IO) {
        try {
            fileSystem.delete(path, mustExist = false)
        } catch (e: Exception) {
            Log.w(TAG, "Could not delete saved drawing background", e)
        }
    }

    /** The save timestamp encoded in a file name, or null if it doesn't parse. */
    internal fun savedAt(path: Path): Long? = path.name.substringBefore('_', "").toLongOrNull()
}
