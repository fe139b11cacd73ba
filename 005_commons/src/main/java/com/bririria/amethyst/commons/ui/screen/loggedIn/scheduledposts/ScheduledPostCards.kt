/*
 * Cards for scheduled posts: a one-line collapsed card with time and countdown, and an expanded
 * panel with Delete and Done. Small action classes are passed to the screen as callbacks. These
 * actions share one expandedId state, which holds the id of the open post or null; they clear it
 * or delete through ScheduledPostsViewModel. Countdowns come from dueIn, which the caller gives
 * the current time in seconds.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.scheduledposts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.scheduledposts.ScheduledPost
import com.bririria.amethyst.commons.scheduledposts.ScheduledPostsViewModel
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 24-hour time of day; the date isn't shown.
 */
private val timeOfDay = DateTimeFormatter.ofPattern("HH:mm")

/** How long until [post] is due, from [nowSec]: "in 2 h 5 min", or "due" once the time has passed. */
fun dueIn(
    post: ScheduledPost,
    nowSec: Long,
): String {
    // Seconds left; zero or less counts as due.
    val left = post.publishAtSec - nowSec
    if (left <= 0) return "due"
    // From one hour up, hours and minutes are floored: 7500 s gives "in 2 h 5 min" and 3600 s
    // gives "in 1 h 0 min". Under an hour, minutes round up, so 61 s gives "in 2 min" and 1 s
    // gives "in 1 min".
    return if (left >= 3600) "in ${left / 3600} h ${(left % 3600) / 60} min" else "in ${(left + 59) / 60} min"
}

/** A scheduled post in one line: its time of day, how long until it is due, and its text; a click expands or collapses it. */
@Composable
fun ScheduledPostCardCollapsed(
    post: ScheduledPost,
    nowSec: Long,
    onToggle: () -> Unit,
) {
    // A click anywhere on the row calls onToggle.
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 10.dp)) {
        // publishAtSec is shown in the system time zone.
        Text(timeOfDay.format(Instant.ofEpochSecond(post.publishAtSec).atZone(ZoneId.systemDefault())) + " · " + dueIn(post, nowSec) + " · ", style = MaterialTheme.typography.labelMedium)
        // Only one line of the content shows.
        Text(post.content, maxLines = 1)
    }
}

/** The expanded post: its whole text, Delete and Done. */
@Composable
fun ScheduledPostCardExpandedPanel(
    post: ScheduledPost,
    onDelete: () -> Unit,
    onEditComplete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // The expanded panel shows the content without a line limit.
        Text(post.content)
        Row {
            TextButton(onClick = onDelete) { Text("Delete") }
            TextButton(onClick = onEditComplete) { Text("Done") }
        }
    }
}

/** Collapses the expanded row. */
class ExpandToggleAction(
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedId.value = null
    }
}

/** Deletes the expanded [post] and collapses its row. */
class DeleteAction(
    private val viewModel: ScheduledPostsViewModel,
    private val post: ScheduledPost,
    private val accountViewModel: AccountViewModel,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only a post of the logged-in account is deleted. Otherwise nothing happens and the row
        // stays open.
        if (!accountViewModel.isLoggedUser(post.accountPubkey)) return
        viewModel.delete(post)
        expandedId.value = null
    }
}

/** Closes the expanded [post]'s panel. */
class CollapseAction(
    private val viewModel: ScheduledPostsViewModel,
    private val post: ScheduledPost,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clears only if this post is the open one, so another open row is left alone.
        if (expandedId.value == post.id) expandedId.value = null
    }
}

/** Deletes [post] once its swipe is confirmed. */
class DeleteConfirmAction(
    private val viewModel: ScheduledPostsViewModel,
    private val post: ScheduledPost,
) : () -> Unit {
    /**
     * Deletes without touching expandedId.
     */
    override fun invoke() = viewModel.delete(post)
}

/** A collapsed row under its swipe: reads [nowSec] itself, and a click expands it. */
@Composable
fun SwipeDeleteContent(
    post: ScheduledPost,
    nowSec: State<Long>,
    expandedId: MutableState<String?>,
) {
    // A click opens this post. Any other open post closes, because expandedId holds only one id.
    ScheduledPostCardCollapsed(post, nowSec.value) { expandedId.value = post.id }
}
