package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.util.deleteRecursivelyQuietly
import com.bririria.amethyst.commons.util.platformFileSystem
import com.bririria.cordn.appMultiDevice.CordnMigrationSnapshot
import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnBlobCipher
import com.bririria.cordn.client.CordnLocalState
import okio.FileSystem
import okio.Path

/**
 * Reads and writes a [CordnMigrationSnapshot]: one account's Cordn state with its coordinators,
 * carried across a device change.
 *
 * A `(root, accountPubKey, cipher)` names an account's Cordn store in a specific root. Whatever the
 * root, [CordnLocalState] is how it is read and filled again.
 */
object CordnMigrationStores {
    /**
     * Gathers the stores of [accountPubKey]'s Cordn state under [root] into a snapshot, one set of
     * stores per coordinator in [configs].
     */
    suspend fun read(
        root: Path,
        accountPubKey: String,
        cipher: CordnBlobCipher,
        configs: List<CoordinatorConfig>,
        fileSystem: FileSystem = platformFileSystem,
    ): CordnMigrationSnapshot {
        // One set of stores is opened per coordinator key taken from configs.
        val state =
            CordnLocalState.read(configs.map { it.pubKey }) {
                storesFor(root, accountPubKey, cipher, fileSystem, it)
            }
        return CordnMigrationSnapshot.of(accountPubKey, configs, state)
    }

    /**
     * Writes [snapshot] into [root], replacing whatever the account had there.
     *
     * Rejects a snapshot that names a different account.
     */
    suspend fun write(
        root: Path,
        accountPubKey: String,
        cipher: CordnBlobCipher,
        snapshot: CordnMigrationSnapshot,
        fileSystem: FileSystem = platformFileSystem,
    ): List<CoordinatorConfig> {
        // Checked before the delete below, so a mismatched snapshot leaves the existing files
        // untouched.
        require(snapshot.accountPubKey == accountPubKey) { "this migration belongs to a different account" }

        // Clears the account's whole tree first, so stores of coordinators absent from the
        // snapshot do not survive the write.
        fileSystem.deleteRecursivelyQuietly(root / "cordn" / accountPubKey)

        // Goes through the same storesFor as read, so a snapshot taken under one root is restored
        // in the same layout under another.
        CordnLocalState.write(snapshot.toLocalState()) {
            storesFor(root, accountPubKey, cipher, fileSystem, it)
        }
        return snapshot.coordinatorConfigs()
    }

    private fun storesFor(
        root: Path,
        accountPubKey: String,
        cipher: CordnBlobCipher,
        fileSystem: FileSystem,
        coordinatorPubKey: String,
    ): CordnLocalState.Stores {
        // Shares its layout with FileBackedCordnScopeFactory, so scopes opened later find these
        // files.
        val directory = CordnStorageLayout.directoryFor(root, accountPubKey, coordinatorPubKey)
        return CordnLocalState.Stores(
            groups = FileCordnGroupStore(directory, cipher, fileSystem),
            keyPackages = FileCordnKeyPackageStore(directory, cipher, fileSystem),
        )
    }
}
