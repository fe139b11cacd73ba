/*
 * Serializable chat settings: pinned rooms as lists of strings, and nullable muted public chats.
 */
package com.bririria.amethyst.commons.model

import kotlinx.serialization.Serializable

@Serializable
class AccountChatPreferencesInternal(
    var pinnedRooms: List<List<String>> = emptyList(),
    var mutedPublicChats: List<String>? = null,
)
