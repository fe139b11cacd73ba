package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.Note

/**
 * A run of consecutive outside-network notes.
 *
 * @property head           The note that stands for the run.
 * @property members        All notes in the run.
 */
@Stable
public class OutsideNetworkRun(
    public val head: Note,
    public val members: List<Note>,
)
