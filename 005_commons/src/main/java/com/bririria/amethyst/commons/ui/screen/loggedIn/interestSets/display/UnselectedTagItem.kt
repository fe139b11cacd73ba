/*
 * Builds the lazy-list row for the hashtag at a given index, passing false to HashtagRow as the
 * selected flag. Callback order is the reverse of the selected row: the first adds the tag to the
 * set, the second removes it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.model.nip51Lists.interestSets.InterestSet
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

// Lazy list row for a hashtag that is not selected in the interest set.
class UnselectedTagItem(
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
            false,
            remember(accountViewModel, tag, set) {
                {
                    // The lambda is remembered on view model, tag and set, so it is rebuilt only
                    // when the row's tag or set changes.
                    accountViewModel.interestSetBuilder.addInterest(set, tag)
                }
            },
            remember(accountViewModel, tag, set) {
                {
                    accountViewModel.interestSetBuilder.removeTag(set, tag)
                }
            },
        )
    }
}
