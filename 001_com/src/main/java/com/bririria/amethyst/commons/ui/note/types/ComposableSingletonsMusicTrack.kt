/*
 * Supplies preview lambdas that draw music-track pieces from mock data. The lambdas taking a Note
 * draw nothing for a null note, and they pass a mock account view model and an EmptyNav, so no
 * real account or navigation is needed.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel

/**
 * Composable lambdas used by the MusicTrack previews.
 */
internal object ComposableSingletonsMusicTrack {
    internal val lambda1: @Composable (Note?) -> Unit = { note ->
        note?.let {
            // Because the color state is held by remember, it survives recompositions of this
            // lambda instead of being recreated each time.
            RenderMusicTrack(
                it,
                false,
                true,
                remember { mutableStateOf(Color.Transparent) },
                mockAccountViewModel(),
                EmptyNav(),
            )
        }
    }
    /**
     * The body is identical to lambda1 but kept as a separate lambda instance.
     */
    internal val lambda2: @Composable (Note?) -> Unit = { note ->
        note?.let {
            RenderMusicTrack(
                it,
                false,
                true,
                remember { mutableStateOf(Color.Transparent) },
                mockAccountViewModel(),
                EmptyNav(),
            )
        }
    }
    internal val lambda3: @Composable (Note?) -> Unit = { note ->
        note?.let { MusicTrackCover(null, it, mockAccountViewModel()) }
    }
    /**
     * The 8 dp padding keeps the badge away from the edges of the preview.
     */
    internal val lambda4: @Composable () -> Unit = {
        Row(Modifier.padding(8.dp)) {
            ExplicitBadge()
        }
    }
    internal val lambda5: @Composable () -> Unit = {
        Row(Modifier.padding(8.dp)) {
            TopicChip("electronic")
            // The Spacer's only extent comes from its 4 dp start padding, which sets the gap
            // between neighbouring chips.
            Spacer(Modifier.padding(start = 4.dp))
            TopicChip("synthwave")
            Spacer(Modifier.padding(start = 4.dp))
            TopicChip("80s")
        }
    }
}
