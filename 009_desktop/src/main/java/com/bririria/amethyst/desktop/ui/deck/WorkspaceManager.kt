/*
 * Keeps the workspace list and the active index in two state flows. They are seeded from the file
 * at construction and written back in full after every change. The mutating methods are
 * synchronized on the instance, so their read-modify-write steps and file writes do not
 * interleave. read and write log I/O failures, and read also logs parse failures, then carry on. A
 * bad file therefore falls back to a fresh Main workspace, and a failed write leaves the file
 * behind memory until a later write succeeds.
 */
package com.bririria.amethyst.desktop.ui.deck

import com.bririria.quartz.utils.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The deck's workspaces and which one is active, kept as JSON in [file]. There is always at least
 * one workspace: a missing or unreadable file starts with one showing [defaultFeedIds].
 */
class WorkspaceManager(
    private val file: File,
    defaultFeedIds: List<String> = listOf("default-global"),
) {
    @Serializable
    private data class Saved(
        val workspaces: List<Workspace>,
        val active: Int = 0,
    )

    /**
     * read() already returns null for an empty list, so this fallback also covers a file holding
     * no workspaces.
     */
    private val initial = read() ?: Saved(listOf(Workspace(UUID.randomUUID().toString(), "Main", defaultFeedIds)))
    private val _workspaces = MutableStateFlow(initial.workspaces)
    /**
     * A stored index out of range is pulled back: active 5 with 3 workspaces starts at 2, and a
     * negative index starts at 0.
     */
    private val _activeIndex = MutableStateFlow(initial.active.coerceIn(0, initial.workspaces.lastIndex))

    val workspaces: StateFlow<List<Workspace>> = _workspaces.asStateFlow()
    val activeIndex: StateFlow<Int> = _activeIndex.asStateFlow()

    fun getActiveWorkspace(): Workspace = _workspaces.value[_activeIndex.value]

    /** Makes the workspace at [index] active and returns it; null when there is none there. */
    @Synchronized
    fun switchTo(index: Int): Workspace? {
        val ws = _workspaces.value.getOrNull(index) ?: return null
        _activeIndex.value = index
        write()
        return ws
    }

    /** Adds a workspace named [name] with no columns and returns it; it does not become active. */
    @Synchronized
    fun createWorkspace(name: String): Workspace {
        // A blank name becomes a numbered one, using the count before adding. With 2 workspaces, a
        // name of spaces yields "Workspace 3".
        val ws = Workspace(UUID.randomUUID().toString(), name.trim().ifEmpty { "Workspace ${_workspaces.value.size + 1}" })
        _workspaces.value += ws
        write()
        return ws
    }

    /** Replaces the workspace with [ws]'s id (name or columns edited). */
    @Synchronized
    fun updateWorkspace(ws: Workspace) {
        // An id that matches nothing leaves the list as it was, but the file is still rewritten.
        _workspaces.value = _workspaces.value.map { if (it.id == ws.id) ws else it }
        write()
    }

    /**
     * Removes the workspace [id]. The last workspace is kept. The active one stays active; when it
     * was the one removed, the workspace that took its place (or the new last one) becomes active.
     */
    @Synchronized
    fun deleteWorkspace(id: String) {
        val list = _workspaces.value
        val index = list.indexOfFirst { it.id == id }
        if (index < 0 || list.size == 1) return
        val active = _activeIndex.value
        _workspaces.value = list.filterIndexed { i, _ -> i != index }
        // Worked with [A, B, C, D] and C active at 2. Removing B moves the index to 1, which is
        // still C. Removing C keeps index 2, which is now D. Removing D while it is active at 3
        // clamps to size - 2 = 2, the new last workspace.
        _activeIndex.value = if (index < active) active - 1 else active.coerceAtMost(list.size - 2)
        write()
    }

    /** Adds the feed [feedId] as the last column of the active workspace, once. */
    fun addColumn(feedId: String) {
        val ws = getActiveWorkspace()
        // Picking a feed that is already a column is ignored, so feedIds holds each id once.
        if (feedId !in ws.feedIds) updateWorkspace(ws.copy(feedIds = ws.feedIds + feedId))
    }

    /** Removes the feed [feedId] from every workspace's columns (the feed was deleted or closed). */
    @Synchronized
    fun removeColumn(feedId: String) {
        // List minus drops only the first occurrence, which is enough because addColumn keeps ids
        // unique.
        _workspaces.value = _workspaces.value.map { it.copy(feedIds = it.feedIds - feedId) }
        write()
    }

    private fun write() {
        try {
            file.parentFile?.mkdirs()
            // The parent directory is created on the first write, and each write replaces the
            // whole file with both the list and the active index.
            file.writeText(json.encodeToString(Saved.serializer(), Saved(_workspaces.value, _activeIndex.value)))
        } catch (e: IOException) {
            Log.w("WorkspaceManager", "Cannot write ${file.path}", e)
        }
    }

    private fun read(): Saved? =
        try {
            // An empty workspace list counts as unreadable. ignoreUnknownKeys lets extra fields in
            // the file pass, and a missing active field defaults to 0.
            if (file.exists()) json.decodeFromString(Saved.serializer(), file.readText()).takeIf { it.workspaces.isNotEmpty() } else null
        } catch (e: IOException) {
            Log.w("WorkspaceManager", "Cannot read ${file.path}", e)
            null
        } catch (e: SerializationException) {
            Log.w("WorkspaceManager", "Cannot read ${file.path}", e)
            null
        }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
