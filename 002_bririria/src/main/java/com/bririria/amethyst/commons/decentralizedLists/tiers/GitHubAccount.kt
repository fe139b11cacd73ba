package com.bririria.amethyst.commons.decentralizedLists.tiers

import androidx.compose.runtime.Immutable

/**
 * A GitHub account read from the concept's own fields.
 */
@Immutable
data class GitHubAccount(
    val handle: String,
    val byline: String?,
) {
    /** GitHub's username-addressed avatar image. */
    val avatarUrl: String get() = "https://github.com/$handle.png?size=160"
}
