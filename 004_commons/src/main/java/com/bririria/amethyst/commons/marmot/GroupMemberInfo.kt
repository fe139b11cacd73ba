package com.bririria.amethyst.commons.marmot

/** A member of a Marmot group, as the group screen lists it. */
data class GroupMemberInfo(
    val pubkey: String,
    val isAdmin: Boolean = false,
)
