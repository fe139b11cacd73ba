package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.runtime.MutableState
import com.bririria.quartz.nip34Git.git.GitTreeEntry

/** Navigates to a folder or opens a file when its row is tapped. */
internal class OpenTreeEntryAction(
    private val path: List<String>,
    private val entry: GitTreeEntry,
    private val pathString: MutableState<String>,
    private val openFilePath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The entry name is appended to the current path: ["src"] plus "lib" gives "src/lib".
        val child = (path + entry.name).joinToString("/")
        // Folders change the browsed path, while files open and leave that path unchanged.
        if (entry.isFolder) {
            pathString.value = child
        } else {
            openFilePath.value = child
        }
    }
}
