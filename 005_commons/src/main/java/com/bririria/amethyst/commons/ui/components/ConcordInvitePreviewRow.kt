/*
 * Lays out the head of an invite card as a row: a 48 dp round image for the public key, then the
 * name above a smaller subtitle in the muted surface colour.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The head of an invite card: the robot of the link's key, the community's [name] and [subtitle]. */
@Composable
fun ConcordInvitePreviewRow(
    pubKey: String,
    subtitle: String,
    name: String,
    accountViewModel: AccountViewModel,
    autoPlayGif: Boolean,
) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The image is sized and then clipped, so whatever loads is cut to a 48 dp disc.
        RobohashFallbackAsyncImage(pubKey, null, name, Modifier.size(48.dp).clip(CircleShape))
        Column(Modifier.padding(start = 12.dp)) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
