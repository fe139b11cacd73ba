/*
 * Builds the lazy-list row for the hashtag at a given index, passing true to HashtagRow as the
 * selected flag. The first callback removes the tag from the set and the second adds it, both
 * through the account view model's interest set builder.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.nip51Lists.interestSets.InterestSet
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

// Lazy list row for a hashtag that is selected in the interest set.
class SelectedTagItem(
    private val items: List<String>,
    private val accountViewModel: AccountViewModel,
    private val set: InterestSet,
) {
    /**
     * The index must be within the items list given at construction, or the list read throws.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val tag = items[index]
        HashtagRow(
            tag,
            true,
            remember(accountViewModel, tag, set) {
                {
                    // The lambda is remembered on view model, tag and set, so it is rebuilt only
                    // when the row's tag or set changes.
                    accountViewModel.interestSetBuilder.removeTag(set, tag)
                }
            },
            remember(accountViewModel, tag, set) {
                {
                    accountViewModel.interestSetBuilder.addInterest(set, tag)
                }
            },
        )
    }
}
