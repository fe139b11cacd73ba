/*
 * Draws one lazy-list queue row per index, handing play the shared playing and autoPlay states and
 * highlighting the row whose address equals the current note's address.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Queue list item: one [DrssQueueRow] per note, marking the one at the [current] address. */
class DrssQueueItemContent2(
    private val items: List<AddressableNote>,
    private val current: AddressableNote?,
    private val accountViewModel: AccountViewModel,
    private val playing: MutableState<String>,
    private val autoPlay: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val note = items[index]
        // Keyed on playing and note, so the click lambda is rebuilt only when this slot shows
        // another note or a different playing state object is passed in.
        val onClick: () -> Unit = remember(playing, note) { { play(playing, autoPlay, note) } }
        DrssQueueRow(note, note.address == current?.address, accountViewModel, onClick)
    }
}
