package com.bririria.amethyst.commons.model.nip01Core

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.User
import com.bririria.quartz.nip01Core.metadata.UserMetadata

/** A user's profile as last read from the cache. */
@Immutable
class UserInfo(
    val user: User,
    val info: UserMetadata,
)
