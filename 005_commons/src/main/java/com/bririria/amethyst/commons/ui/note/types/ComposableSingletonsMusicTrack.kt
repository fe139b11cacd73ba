/*
 * Holds ready-made composable lambdas that draw music track pieces with a mock account view model
 * and an EmptyNav instead of real state. The note-taking lambdas draw nothing for null, and the
 * two parameterless ones, assigned in init, wrap a badge or topic chips in an 8 dp padded Row.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel

internal object ComposableSingletonsMusicTrack {
    /**
     * A transparent Color state is remembered per composition and passed to RenderMusicTrack with
     * the flags false and true.
     */
    val lambda_36176614: @Composable (Note?) -> Unit = { note -> if (note != null) { val state = remember { mutableStateOf(Color.Transparent) }; RenderMusicTrack(note, false, true, state, mockAccountViewModel(), EmptyNav()) } }
    val lambda_723390703: @Composable () -> Unit
    val lambda_965753147: @Composable () -> Unit
    /**
     * The first MusicTrackCover argument is null.
     */
    val lambda_379228707: @Composable (Note?) -> Unit = { note -> if (note != null) { MusicTrackCover(null, note, mockAccountViewModel()) } }
    /**
     * Same body as lambda_36176614, so both draw the same track.
     */
    val lambda_2028627474: @Composable (Note?) -> Unit = { note -> if (note != null) { val state = remember { mutableStateOf(Color.Transparent) }; RenderMusicTrack(note, false, true, state, mockAccountViewModel(), EmptyNav()) } }
    init {
        lambda_723390703 = @Composable { Row(modifier = Modifier.padding(8.dp)) { ExplicitBadge() } }
        // 4 dp Spacers separate the three chips.
        lambda_965753147 = @Composable { Row(modifier = Modifier.padding(8.dp)) { TopicChip("electronic"); Spacer(modifier = Modifier.padding(start = 4.dp)); TopicChip("synthwave"); Spacer(modifier = Modifier.padding(start = 4.dp)); TopicChip("80s") } }
    }
}
