package com.bririria.marmot.appComponents

/** The `group-avatar-url` app component: a plain web URL for the group's picture. */
data class GroupAvatarUrlV1(
    val url: String,
)
