/*
 * Pairs one poll option tag with a flow of tally results and a plain function that reads the
 * current results.
 */
package com.bririria.amethyst.desktop.ui.note

import com.bririria.amethyst.commons.model.nip88Polls.TallyResults
import com.bririria.quartz.nip88Polls.poll.tags.OptionTag
import kotlinx.coroutines.flow.Flow

private class PollOptionFlow(
    val option: OptionTag,
    val results: Flow<TallyResults>,
    val currentResults: () -> TallyResults,
)
