package com.bririria.amethyst.commons.napplet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.napplet.NappletDownloadProgress

/**
 * Loading indicator for napplet downloads. Shows a circular spinner while no
 * download progress is available. Once a download is known, shows a linear
 * progress bar with a label underneath; the bar is determinate when
 * [NappletDownloadProgress.fraction] is known and indeterminate otherwise.
 *
 * @param download current download progress, or `null` when no download is
 *   in flight; in that case a spinner of [spinnerSize] is shown.
 * @param modifier optional outer modifier.
 * @param spinnerSize diameter of the circular indicator shown when [download]
 *   is null. Ignored in the linear branch.
 */
@Composable
fun NappletDownloadIndicator(
  download: NappletDownloadProgress?,
  modifier: Modifier = Modifier,
  spinnerSize: Dp = 32.dp,
) {
  // Return early so the spinner alone gets the caller's modifier, sized to spinnerSize.
  if (download == null) {
    CircularProgressIndicator(modifier = modifier.size(spinnerSize))
    return
  }

  // The bar fills the column width, so capping the column at 280dp keeps it from stretching across
  // wide layouts.
  Column(
    modifier = modifier.widthIn(max = 280.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Copy to a local val so the null check smart-casts it to a non-null value that the progress
    // lambda can capture; a property read from another type may not smart-cast.
    val fraction = download.fraction
    if (fraction != null) {
      LinearProgressIndicator(
        progress = { fraction },
        modifier = Modifier.fillMaxWidth(),
      )
    } else {
      // Without a known fraction the bar animates indeterminately.
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    Text(
      text = download.label(),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
