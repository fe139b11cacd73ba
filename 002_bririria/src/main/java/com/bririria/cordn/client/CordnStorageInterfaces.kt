/*
 * Declares the storage and connection interfaces the Cordn client is built on. They cover key
 * package secrets, blob storage and its HTTP side, and a cipher for data written to disk. Two
 * factories open a coordinator link or a whole per-coordinator scope for an account.
 */
package com.bririria.cordn.client

import com.bririria.quartz.cordn.spec00Coordinator.CoordinatorServerInfo

/** Seals what the stores write to disk. */
interface CordnBlobCipher {
    fun encrypt(bytes: ByteArray): ByteArray

    fun decrypt(bytes: ByteArray): ByteArray
}

/** The private halves of this client's key packages, by their ref. */
interface CordnKeyPackageStore {
    suspend fun save(
        keyPackageRef: String,
        bundle: ByteArray,
    )

    /**
     * A null answer is what CordnKeyPackages.openable reads as not held on this device.
     */
    suspend fun load(keyPackageRef: String): ByteArray?

    suspend fun delete(keyPackageRef: String)

    /**
     * Lists refs only: CordnLocalState.read loads each secret separately, and hasPublished only
     * checks whether the list is empty.
     */
    suspend fun list(): List<String>
}

/** Blobs on file servers: [put] answers the servers that took the blob, [get] fetches it from the first that has it. */
interface CordnBlobStore {
    suspend fun put(blob: ByteArray): List<String>

    suspend fun get(
        address: String,
        servers: List<String>,
    ): ByteArray?
}

/** The HTTP side of a Blossom server, as [CordnTipBlobStore] uses it. */
interface CordnBlossomHttp {
    suspend fun upload(
        server: String,
        blob: ByteArray,
        authorization: String,
    ): Boolean

    suspend fun download(url: String): ByteArray?
}

/** An open line to one coordinator. */
interface CordnCoordinatorLink {
    val coordinator: CordnCoordinator

    suspend fun serverInfo(): CoordinatorServerInfo?

    suspend fun close()
}

/** Opens [CordnCoordinatorLink]s. */
fun interface CordnCoordinatorLinkFactory {
    suspend fun connect(
        accountPubKey: String,
        config: CoordinatorConfig,
    ): CordnCoordinatorLink
}

/** One account's stores and line for one coordinator. */
interface CordnCoordinatorScope {
    /**
     * Holds the same two stores that CordnLocalState.Stores groups, next to the coordinator they
     * belong to.
     */
    val coordinator: CordnCoordinator
    val groupStore: CordnGroupStore
    val keyPackageStore: CordnKeyPackageStore

    suspend fun serverInfo(): CoordinatorServerInfo?

    suspend fun close()
}

fun interface CordnCoordinatorScopeFactory {
    suspend fun open(
        accountPubKey: String,
        config: CoordinatorConfig,
    ): CordnCoordinatorScope
}
