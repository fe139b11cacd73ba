/*
 * Holds two composable lambdas with a RowScope receiver, so they can only be invoked where a
 * RowScope is available, such as a button's content slot. Each draws a 16dp icon with no content
 * description, then a labelMedium label padded 6dp from the start. The label is resolved through
 * stringRes each time the lambda composes. They share no state and need no call order.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.git_pr_changes_retry
import com.bririria.amethyst.commons.resources.git_pr_view_changes
import com.bririria.amethyst.commons.ui.stringRes

// Button contents: a small icon followed by a label
val viewChangesButtonContent: @Composable (RowScope.() -> Unit) = { 
    val code = MaterialSymbols.code
    Icon(symbol = code, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(
        text = stringRes(Res.string.git_pr_view_changes),
        modifier = Modifier.padding(start = 6.dp),
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Mirrors the view-changes content with a refresh symbol and the retry string, so any change to
 * icon size, spacing or style should be made in both to keep the buttons matching.
 */
val retryButtonContent: @Composable (RowScope.() -> Unit) = { 
    val refresh = MaterialSymbols.refresh
    Icon(symbol = refresh, contentDescription = null, modifier = Modifier.size(16.dp))
    Text(
        text = stringRes(Res.string.git_pr_changes_retry),
        modifier = Modifier.padding(start = 6.dp),
        style = MaterialTheme.typography.labelMedium
    )
}
