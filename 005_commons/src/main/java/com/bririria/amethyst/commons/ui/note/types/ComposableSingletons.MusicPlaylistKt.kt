/*
 * Holds ready-made composable lambdas that draw music playlist pieces with fixed arguments: a
 * faint rounded square, track cover placeholders, full playlist renders, a playlist cover, a
 * missing-track row and tag chips. The lambdas that take a Note draw nothing when it is null. The
 * full renders also get a transparent backdrop state, a mock account view model and EmptyNav, so
 * they need no real account or navigation.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel

object `ComposableSingletons$MusicPlaylistKt` {
  /**
   * Draws a 40dp square with 6dp rounded corners, filled with the theme's onSurface color at 6%
   * opacity, so it reads as a faint tint over the background.
   */
  internal val `lambda$1324114962`: @Composable () -> Unit = {
    Box(
      Modifier
        .size(40.dp)
        .clip(RoundedCornerShape(6.dp))
        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
    )
  }

  internal val `lambda$1917603633`: @Composable () -> Unit = {
    TrackCoverPlaceholder()
  }

  internal val `lambda$_835653410`: @Composable (Note?) -> Unit = { note ->
    note?.let {
      // remember keeps this state across recompositions, so the backdrop RenderMusicPlaylist
      // receives is not reset to transparent on each pass.
      val previewBackdrop = remember { mutableStateOf(Color.Transparent) }
      RenderMusicPlaylist(
        it,
        false,
        true,
        previewBackdrop,
        mockAccountViewModel(),
        EmptyNav()
      )
    }
  }

  internal val `lambda$665634220`: @Composable (Note?) -> Unit = { note ->
    note?.let {
      // Makes the same call as lambda$_835653410, but this remembered backdrop state is separate
      // from that one.
      val previewBackdrop = remember { mutableStateOf(Color.Transparent) }
      RenderMusicPlaylist(
        it,
        false,
        true,
        previewBackdrop,
        mockAccountViewModel(),
        EmptyNav()
      )
    }
  }

  internal val `lambda$_76278777`: @Composable (Note?) -> Unit = { note ->
    note?.let {
      // The null first argument and the mock view model let the cover draw from the note alone.
      MusicPlaylistCover(
        null,
        it,
        7,
        mockAccountViewModel()
      )
    }
  }

  internal val `lambda$_1181834184`: @Composable () -> Unit = {
    MissingPlaylistTrackRow(4)
  }

  internal val `lambda$_1485089128`: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(8.dp)
    ) {
      TrackCoverPlaceholder()
    }
  }

  internal val `lambda$1780977177`: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Both tags sit side by side in a row padded by 8dp and are centered vertically.
      PlaylistTag("Collaborative")
      PlaylistTag("Private")
    }
  }
}
