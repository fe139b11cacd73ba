package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnBlobCipher
import com.bririria.cordn.client.CordnCoordinatorLinkFactory
import com.bririria.cordn.client.CordnCoordinatorScope
import com.bririria.cordn.client.CordnCoordinatorScopeFactory
import okio.FileSystem
import okio.Path

/**
 * Opens Cordn coordinator scopes whose group and key-package stores are files on disk, encrypted
 * with [cipher].
 *
 * The stores are namespaced by account and coordinator, so one account's stores never share a
 * directory with another's.
 *
 * [links] supplies how a scope reaches its coordinator.
 */
class FileBackedCordnScopeFactory(
    private val root: Path,
    private val cipher: CordnBlobCipher,
    private val links: CordnCoordinatorLinkFactory,
    private val fileSystem: FileSystem = platformFileSystem,
) : CordnCoordinatorScopeFactory {
    override suspend fun open(
        accountPubKey: String,
        config: CoordinatorConfig,
    ): CordnCoordinatorScope {
        // Shares its layout with CordnMigrationStores, so a restored snapshot is what this scope
        // reads and writes.
        val directory = CordnStorageLayout.directoryFor(root, accountPubKey, config.pubKey)
        // Connects before any store is built; if this throws, no scope is returned.
        val link = links.connect(accountPubKey, config)

        return object : CordnCoordinatorScope {
            override val coordinator = link.coordinator
            // Each open builds new store objects over the same directory.
            override val groupStore = FileCordnGroupStore(directory, cipher, fileSystem)
            override val keyPackageStore = FileCordnKeyPackageStore(directory, cipher, fileSystem)

            override suspend fun serverInfo() = link.serverInfo()

            // Only the link is closed here; the file stores are left as they are.
            override suspend fun close() = link.close()
        }
    }
}
