package com.bririria.amethyst.commons.model.concord

/**
 * An invite link someone sent the user directly: the [link], who sent it ([from]) and when; a
 * [catchUp] invite is one to a community the user is in already.
 */
class ConcordDirectInviteView(
    val link: String,
    val from: String,
    val createdAt: Long,
    val catchUp: Boolean,
)
