/*
 * Draws the clickable header rows for one-to-one and group chatrooms. Each header reads user names
 * and pictures through the observe functions, so changes to those values redraw it. The layout is
 * an avatar followed by a bold single-line title. The group variant joins participant names into
 * one string and shows the first user's avatar. When a non-blank subject is given, it becomes the
 * title and the names move to a subtitle.
 */
package com.bririria.amethyst.desktop.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.relayClient.user.observeUserPicture
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.accessibility_user_avatar
import com.bririria.amethyst.commons.ui.components.UserAvatar
import com.bririria.amethyst.commons.ui.theme.chatSize34dp
import com.bririria.amethyst.commons.ui.theme.chatStdPadding
import org.jetbrains.compose.resources.stringResource

@Composable
fun ChatroomHeader(
    user: User,
    modifier: Modifier = chatStdPadding,
    onClick: () -> Unit,
) {
    // Both values are read through delegation, so any change to the user's picture or name
    // recomposes this header.
    val picture by observeUserPicture(user)
    val name by observeUserName(user)

    // The outer column takes the full width and the click, so the whole row is the tap target. The
    // caller's modifier (padding by default) applies to the inner column, which keeps that padding
    // inside the clickable area.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UserAvatar(
                    userHex = user.pubkeyHex,
                    pictureUrl = picture,
                    size = chatSize34dp,
                    contentDescription = stringResource(Res.string.accessibility_user_avatar),
                )

                // The 10.dp start padding spaces the text from the avatar. With a single line and
                // ellipsis, a long name is cut off instead of wrapping.
                Column(modifier = Modifier.padding(start = 10.dp)) {
                    Text(
                        name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
fun GroupChatroomHeader(
    users: List<User>,
    subject: String? = null,
    modifier: Modifier = chatStdPadding,
    onClick: () -> Unit,
) {
    // Each user's name is read during composition, so a change to any name recomposes the header.
    // For example, names Ann and Bo become "Ann, Bo", and an empty list gives an empty string.
    val participantNames = users.map { observeUserName(it).value }
    val participants = participantNames.joinToString(", ")

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty user list draws no avatar, so the text column starts at the row's edge.
                users.firstOrNull()?.let { firstUser ->
                    val firstUserPicture by observeUserPicture(firstUser)
                    UserAvatar(
                        userHex = firstUser.pubkeyHex,
                        pictureUrl = firstUserPicture,
                        size = chatSize34dp,
                        contentDescription = stringResource(Res.string.accessibility_user_avatar),
                    )
                }

                Column(modifier = Modifier.padding(start = 10.dp)) {
                    // A null or blank subject falls back to the participant string. For example, a
                    // subject of "  " with users Ann and Bo gives the title "Ann, Bo".
                    val title = subject?.takeIf { it.isNotBlank() } ?: participants
                    Text(
                        title,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The subtitle is shown only when the subject is the title, so the participant
                    // names never appear twice.
                    if (!subject.isNullOrBlank()) {
                        Text(
                            participants,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
