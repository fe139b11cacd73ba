/*
 * Keeps pinned chatroom keys in a MutableStateFlow that collectors can observe for changes.
 */
package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Stable
import com.bririria.quartz.nip17Dm.base.ChatroomKey
import kotlinx.coroutines.flow.MutableStateFlow

@Stable
class AccountChatPreferences(
    val pinnedChatrooms: MutableStateFlow<Set<ChatroomKey>>,
)
