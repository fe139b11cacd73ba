/*
 * Keeps encrypted key package bundles as one file per reference under a keypackages subdirectory,
 * running all file work on the IO dispatcher. Every method builds paths through bundleFile or the
 * same subdirectory, so names written by save are found by load, delete and list.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.util.deleteQuietly
import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.cordn.client.CordnBlobCipher
import com.bririria.cordn.client.CordnKeyPackageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/**
 * [CordnKeyPackageStore] that persists each key package bundle as
 * `${'$'}dir/keypackages/<encoded ref>` encrypted via `cipher`.
 */
class FileCordnKeyPackageStore(
    private val dir: Path,
    private val cipher: CordnBlobCipher,
    private val fileSystem: FileSystem = platformFileSystem,
) : CordnKeyPackageStore {
    /**
     * The reference is encoded into a file name, and list reverses this with decodeKey.
     */
    private fun bundleFile(keyPackageRef: String): Path = dir.resolve("keypackages").resolve(CordnStorageLayout.encodeKey(keyPackageRef))

    override suspend fun save(
        keyPackageRef: String,
        bundle: ByteArray,
    ) = withContext(Dispatchers.IO) {
        // Bundles are encrypted before writing, so load needs the same cipher to read them back.
        fileSystem.atomicWrite(bundleFile(keyPackageRef), cipher.encrypt(bundle))
    }

    override suspend fun load(keyPackageRef: String): ByteArray? =
        withContext(Dispatchers.IO) {
            val path = bundleFile(keyPackageRef)
            // A missing file is reported as null rather than as an error.
            if (!fileSystem.exists(path)) return@withContext null
            cipher.decrypt(fileSystem.readBytes(path))
        }

    override suspend fun delete(keyPackageRef: String) {
        withContext(Dispatchers.IO) {
            fileSystem.deleteQuietly(bundleFile(keyPackageRef))
        }
    }

    override suspend fun list(): List<String> =
        withContext(Dispatchers.IO) {
            // A missing directory yields an empty list, and non-regular entries or names that fail
            // to decode are skipped.
            fileSystem
                .listOrNull(dir.resolve("keypackages"))
                .orEmpty()
                .filter { fileSystem.isRegularFile(it) }
                .mapNotNull { CordnStorageLayout.decodeKey(it.name) }
        }
}
