package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.runtime.MutableState

/** Opens the file picked from a search hit. */
internal class OpenSearchResultAction(
    private val result: List<String>,
    private val openFilePath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Segments are joined with slashes: ["src", "main.kt"] opens "src/main.kt".
        openFilePath.value = result.joinToString("/")
    }
}
