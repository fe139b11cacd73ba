/*
 * Provides fixed preview content that exercises text truncation: a bold title capped at one line
 * and a muted description capped at three, each ending in an ellipsis when cut. The lambda is a
 * top-level value, so it is built once and can be passed wherever a no-argument composable is
 * expected.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.pictures

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The sample strings are long enough to overflow both limits, so the ellipsis shows in each.
 */
val truncatedTextPreviewContent: @Composable () -> Unit = @Composable {
    // Padding of 12dp sideways and 4dp vertically frames the texts, and Top with Start stacks them
    // from the upper-left.
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Test long title truncated to a single line
        Text(
            text = "A Very Long Title That Should Be Truncated When It Exceeds The Available Width",
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )

        // A 2dp gap separates title from description; the description fills the width, so its
        // three-line limit is measured against the full padded column.
        Spacer(Modifier.height(2.dp))

        // Test long description with multiple lines
        Text(
            text = "This is a long description that spans multiple lines to test the three-line " +
                "truncation behavior. The text should be cut off after three lines with an ellipsis. " +
                "Lorem ipsum dolor sit amet, consectetur adipiscing elit. " +
                "Sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
