/*
 * Draws one entry of a lazy commit list by index: it reads the commit from the held list and shows
 * it as a CommitRow. A click writes the commit's oid into a MutableState shared with the caller.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo.code

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.nip34Git.ui.CommitRow

import com.bririria.quartz.nip34Git.git.GitCommit

/**
 * One row of the commit log: the commit, which opens it when clicked,
 * followed by a faint divider.
 */
internal class GitCommitLogItem(
    private val items: List<GitCommit>,
    private val openCommit: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this lookup throws.
        val commit = items[index]
        // Keyed on openCommit and commit, the remembered lambda stays the same across
        // recompositions until either changes, so CommitRow gets a stable click handler.
        val onClickCommit = remember(openCommit, commit) {
            { openCommit.value = commit.oid }
        }
        CommitRow(commit = commit, onClick = onClickCommit)
        HorizontalDivider(
            modifier = Modifier.padding(start = 14.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
        )
    }
}
