/*
 * Stores downloaded napplet files named by their sha256 hex and accepts bytes only after checking
 * that hash. Writes go to a temporary .part file that is then renamed into place. forSite returns
 * a cache for a subdirectory while keeping the shared root, so lookups and writes stay inside one
 * partition while trimToSize always sizes and prunes the whole tree.
 */
package com.bririria.amethyst.commons.napplet.blobs

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip5aStaticWebsites.resolver.StaticSiteResolver
import java.io.File
import java.util.Locale

/**
 * Verified napplet files on disk, named by their sha256. [forSite] gives one partition (account,
 * author, site) so that sites never share what they fetched.
 */
class NappletBlobCache(
    val dir: File,
    /** The whole cache, every partition's files under it. */
    private val root: File = dir,
) {
    /**
     * Names are lowercased, so the same hash written in either case maps to one file.
     */
    private fun fileOf(hash: String) = File(dir, hash.lowercase(Locale.ROOT))

    fun forSite(partition: String): NappletBlobCache = NappletBlobCache(File(dir, partition), root)

    fun has(hash: String): Boolean = file(hash) != null

    /** The cached file of [hash], or null. */
    fun file(hash: String): File? = fileOf(hash).takeIf { HEX.matches(hash.lowercase(Locale.ROOT)) && it.isFile }

    /** Keeps [bytes] under [hash] only when they hash to it. */
    fun putVerified(
        hash: String,
        bytes: ByteArray,
    ): Boolean {
        // Only 64 lowercase hex characters pass this check, so a hash can never carry path
        // separators into a file name.
        if (!HEX.matches(hash.lowercase(Locale.ROOT)) || !StaticSiteResolver.verify(bytes, hash)) return false
        dir.mkdirs()
        val tmp = File(dir, "${hash.lowercase(Locale.ROOT)}.part")
        tmp.writeBytes(bytes)
        // When the rename fails but the target already exists, the blob is present anyway and
        // counts as kept.
        return tmp.renameTo(fileOf(hash)) || fileOf(hash).isFile
    }

    /** Deletes the least recently written files of the whole cache until it holds at most [maxBytes]. */
    fun trimToSize(maxBytes: Long) {
        // Walks every partition and sorts by modification time, oldest first; leftover .part files
        // count toward the total too.
        val files = root.walkTopDown().filter { it.isFile }.sortedBy { it.lastModified() }.toMutableList()
        var total = files.sumOf { it.length() }
        // With files of 40, 30 and 30 bytes, oldest first, and maxBytes of 60, only the 40-byte
        // file is deleted.
        while (total > maxBytes && files.isNotEmpty()) {
            val oldest = files.removeAt(0)
            total -= oldest.length()
            oldest.delete()
        }
    }

    companion object {
        private val HEX = Regex("^[0-9a-f]{64}$")

        fun dirFor(filesDir: File): File = File(filesDir, "napplet-blobs")

        /** One partition per (account, author, site identifier). */
        fun partitionOf(
            account: String,
            author: String,
            identifier: String,
        ): String = sha256("$account\u0000$author\u0000$identifier".encodeToByteArray()).toHexKey().take(32)
    }
}
