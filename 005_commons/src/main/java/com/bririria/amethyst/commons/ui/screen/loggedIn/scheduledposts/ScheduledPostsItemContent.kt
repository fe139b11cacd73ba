package com.bririria.amethyst.commons.ui.screen.loggedIn.scheduledposts

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.quick_action_delete
import com.bririria.amethyst.commons.scheduledposts.ScheduledPost
import com.bririria.amethyst.commons.scheduledposts.ScheduledPostsViewModel
import com.bririria.amethyst.commons.ui.components.SwipeToDeleteWithConfirmation
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Per-row content for the scheduled posts list. The selected row is shown
 * expanded inline; every other row is a collapsed card that can be swiped
 * to delete.
 */
class ScheduledPostsItemContent(
    private val items: List<ScheduledPost>,
    private val expandedId: MutableState<String?>,
    private val viewModel: ScheduledPostsViewModel,
    private val accountViewModel: AccountViewModel,
    private val nowSec: State<Long>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items; otherwise this throws.
        val post = items[index]
        // A null expandedId means no row is expanded. Rows with equal ids would expand together.
        val isExpanded = expandedId.value == post.id

        // When ANY row is expanded (expandedId != null), dim every OTHER row
        // to 65% alpha and leave the selected row at full. Animating against
        // the target value avoids a flat jump when the selection changes.
        val anyExpanded = expandedId.value != null
        val rowAlpha by animateFloatAsState(
            targetValue = if (anyExpanded && !isExpanded) 0.65f else 1.0f,
            label = "row-alpha",
        )

        Box(
            modifier = Modifier.alpha(rowAlpha),
            contentAlignment = Alignment.TopStart,
        ) {
            // Inline expansion: the selected row is laid out as a plain Column
            // holding the collapsed card and the expanded panel. The swipe
            // wrapper is dropped for the selected row.
            if (isExpanded) {
                // animateContentSize animates the height change as the panel opens or closes.
                Column(
                    modifier = Modifier.fillMaxWidth().animateContentSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Reading nowSec.value here makes the expanded row recompose whenever nowSec
                    // changes. The toggle action is remembered with no keys, so one instance lives
                    // as long as this slot.
                    ScheduledPostCardCollapsed(
                        post = post,
                        nowSec = nowSec.value,
                        onToggle = remember { ExpandToggleAction(expandedId) },
                    )
                    ScheduledPostCardExpandedPanel(
                        post = post,
                        onDelete = remember(viewModel, post, accountViewModel) {
                            // The actions are rebuilt only when one of the remember keys changes,
                            // such as the row getting a different post.
                            DeleteAction(viewModel, post, accountViewModel, expandedId)
                        },
                        onEditComplete = remember(viewModel, post) {
                            CollapseAction(viewModel, post, expandedId)
                        },
                    )
                }
            } else {
                // Unselected rows can be swiped away, asking for confirmation first.
                SwipeToDeleteWithConfirmation(
                    modifier = Modifier.fillMaxWidth().animateContentSize(),
                    onConfirm = remember(viewModel, post) { DeleteConfirmAction(viewModel, post) },
                    confirmLabel = Res.string.quick_action_delete,
                ) {
                    // The State itself is passed rather than its value, so only SwipeDeleteContent
                    // reads nowSec and recomposes on each tick, not this whole row.
                    SwipeDeleteContent(post, nowSec, expandedId)
                }
            }
        }
    }
}
