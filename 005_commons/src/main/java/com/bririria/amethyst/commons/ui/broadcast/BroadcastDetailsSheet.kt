/*
 * Private Compose buttons for a broadcast details sheet: an outlined Dismiss text button and a
 * Refresh icon button for retrying. Both only pass clicks to the caller's lambda and keep no
 * state.
 */
package com.bririria.amethyst.commons.ui.broadcast

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.dismiss
import com.bririria.amethyst.commons.resources.retry
import com.bririria.amethyst.commons.ui.stringRes

@Composable
private fun DismissText(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) {
        Text(stringRes(Res.string.dismiss))
    }
}

@Composable
private fun RetryIcon(onClick: () -> Unit) {
    // This is styled like the banner's RetryAction (Refresh, 18dp, primary), but its label is the
    // plain retry string rather than retry_failed.
    IconButton(onClick = onClick) {
        Icon(
            symbol = MaterialSymbols.Refresh,
            contentDescription = stringRes(Res.string.retry),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
