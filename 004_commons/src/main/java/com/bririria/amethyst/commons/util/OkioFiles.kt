/*
 * Gives Okio helpers: a sibling path, a move that falls back to copying, and deletes that ignore
 * IOException.
 */
package com.bririria.amethyst.commons.util

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import java.io.IOException

/** The file [name] beside this one. */
fun Path.sibling(name: String): Path = (parent ?: ".".toPath()) / name

/** Moves [source] over [target] atomically where the file system can, else copies it and deletes the source. */
fun FileSystem.moveOrCopy(
    source: Path,
    target: Path,
) {
    try {
        atomicMove(source, target)
    } catch (_: IOException) {
        // Reached when atomicMove throws IOException; copy then delete is not atomic, and a
        // failure in either step propagates.
        copy(source, target)
        delete(source)
    }
}

fun FileSystem.deleteQuietly(path: Path) {
    try {
        // mustExist is false, so a missing path is no error; any other IOException is ignored too.
        delete(path, mustExist = false)
    } catch (_: IOException) {
    }
}

fun FileSystem.deleteRecursivelyQuietly(path: Path) {
    try {
        deleteRecursively(path, mustExist = false)
    } catch (_: IOException) {
    }
}
