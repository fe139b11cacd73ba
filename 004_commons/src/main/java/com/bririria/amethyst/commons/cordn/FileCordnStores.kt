/*
 * Guards file reads and writes with shared coroutine mutexes picked by path hash, so within this
 * process a read waits for any write to the same path to finish. Writes go to a ".tmp" sibling
 * first and are then moved or copied over the target.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.util.moveOrCopy
import com.bririria.amethyst.commons.util.sibling
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer

private const val TAG = "CordnStores"

/**
 * Distinct paths can hash to the same one of these 64 mutexes and then wait on each other.
 */
private val fileLocks = Array(64) { Mutex() }

internal suspend fun FileSystem.atomicWrite(file: Path, data: ByteArray) {
    lockFor(file).withLock {
        file.parent?.let { createDirectories(it) }
        val temp: Path = file.sibling("${file.name}.tmp")
        sink(temp).buffer().use { it.write(data) }
        moveOrCopy(temp, file)
    }
}

internal suspend fun FileSystem.readBytes(file: Path): ByteArray =
    lockFor(file).withLock {
        read(file) { readByteArray() }
    }

// Striped locks: each normalized path always maps to the same mutex.
private fun lockFor(file: Path): Mutex = fileLocks[(file.normalized().toString().hashCode() and 0x7fffffff) % fileLocks.size]

internal fun FileSystem.isDirectory(path: Path): Boolean = metadataOrNull(path)?.isDirectory == true

internal fun FileSystem.isRegularFile(path: Path): Boolean = metadataOrNull(path)?.isRegularFile == true
