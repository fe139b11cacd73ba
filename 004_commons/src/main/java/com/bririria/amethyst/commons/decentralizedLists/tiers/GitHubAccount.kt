package com.bririria.amethyst.commons.decentralizedLists.tiers

/**
 * GitHub-account concept projection. See [DListConceptView.GITHUB_ACCOUNT].
 *
 * [handle] is the bare GitHub login (no leading {@code "@"} — the
 * authored {@code github-username} cell sometimes carries one;
 * [githubAccountOf] strips it on read). [byline] is the trimmed
 * {@code description} value, or {@code null} when it was empty.
 * [avatarUrl] points at GitHub's avatar for the handle at size 160.
 */
data class GitHubAccount(
    val handle: String,
    val byline: String?,
) {
    /**
     * The handle is inserted into the URL as is. githubAccountOf only builds accounts whose handle
     * matches the login pattern.
     */
    val avatarUrl: String
        get() = "https://github.com/$handle.png?size=160"
}
