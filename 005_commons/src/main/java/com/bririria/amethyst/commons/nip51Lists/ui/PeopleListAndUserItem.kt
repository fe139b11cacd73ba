/*
 * Draws one row of a people-list picker: the list's name and counts on the left, and a check box
 * on the right. Presses on the box go to onCheckPress with the new checked value, and presses
 * elsewhere on the row go to onClick or onLongClick.
 */
package com.bririria.amethyst.commons.nip51Lists.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * A people list ([title]: [authorsCount] members, [followCount] of them followed) with a check
 * box saying whether [userLabel], when one is chosen, is in it; pressing the box ([onCheckPress] with the new value)
 * adds or removes them, when [isEnabled]. A click or a long click on the row opens the list.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PeopleListAndUserItem(
    modifier: Modifier,
    title: String,
    userLabel: String?,
    isChecked: Boolean,
    isEnabled: Boolean,
    followCount: Int,
    authorsCount: Int,
    onClick: () -> Unit,
    onCheckPress: (Boolean) -> Unit,
    onLongClick: () -> Unit,
) {
    Row(modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // The singular is used only for exactly one member. With authorsCount 3, followCount 2
            // and userLabel "you" unchecked, the row reads "3 members, 2 followed · you is not in
            // it". With a null userLabel, the membership part is left off.
            Text(
                "$authorsCount ${if (authorsCount == 1) "member" else "members"}, $followCount followed" + (userLabel?.let { if (isChecked) " · $it is in it" else " · $it is not in it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // When isEnabled is false, the box still shows its state but ignores presses, so
        // onCheckPress is not called. The test tag is built from the title.
        Checkbox(checked = isChecked, onCheckedChange = onCheckPress, enabled = isEnabled, modifier = Modifier.testTag("in_list_$title"))
    }
}
