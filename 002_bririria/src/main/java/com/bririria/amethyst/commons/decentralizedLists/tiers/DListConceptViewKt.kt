@file:JvmName("DListConceptViewKt")

package com.bririria.amethyst.commons.decentralizedLists.tiers

import com.bririria.amethyst.commons.decentralizedLists.DListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.DListItemView

/**
 * Chooses the concept view for [item] within [definition]: the community's recognized view
 * when it applies to the item, null (the neutral view) otherwise.
 */
fun conceptViewFor(
    communityCoordinate: String?,
    item: Array<Array<String>>,
    definition: DListHeaderView,
): DListConceptView? = DListConceptView.of(communityCoordinate)?.takeIf { it.applies(item, definition) }

/** The GitHub-account field names. */
internal const val GITHUB_HANDLE_FIELD = "github-username"
internal const val GITHUB_BYLINE_FIELD = "description"

/**
 * GitHub's rule for its usernames: starting alphanumeric, then letters, digits and
 * hyphens, at most 39 characters in all.
 */
private val GITHUB_HANDLE = Regex("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,38})$")

/**
 * The trimmed, non-blank value of the tag [name], but only when [definition] declares
 * that field.
 */
fun Array<Array<String>>.declaredValue(
    definition: DListHeaderView,
    name: String,
): String? {
    // A field the definition does not declare reads as null even when the tag is present.
    if (definition.field(name) == null) return null
    // The first tag with a non-blank value wins. Name-only tags and blank values are skipped, so a
    // later duplicate can still supply the value.
    return firstOrNull { it.size > 1 && it[0] == name && it[1].isNotBlank() }
        ?.get(1)
        ?.trim()
        ?.ifEmpty { null }
}

/** The GitHub account the item declares, or null when its handle is missing or invalid. */
fun githubAccountOf(
    item: Array<Array<String>>,
    definition: DListHeaderView,
): GitHubAccount? {
    // Only one leading "@" is dropped: "@octocat" gives "octocat", while "@@x" gives "@x", which
    // then fails the pattern.
    val handle = item.declaredValue(definition, GITHUB_HANDLE_FIELD)?.removePrefix("@") ?: return null
    // The handle goes into the avatar URL, so only pattern-valid handles of 1 to 39 characters
    // pass.
    if (!GITHUB_HANDLE.matches(handle)) return null
    return GitHubAccount(handle, item.declaredValue(definition, GITHUB_BYLINE_FIELD))
}

/** Re-presents [shown] as the GitHub profile: handle as title, bio as summary, avatar as image. */
fun githubPresentation(
    item: Array<Array<String>>,
    definition: DListHeaderView,
    shown: DListItemView,
): DListItemView {
    val account = githubAccountOf(item, definition) ?: return shown
    // Without a bio, the shown summary is kept unless it merely repeats the handle.
    val byline = account.byline ?: shown.summary?.takeIf { it != account.handle }
    // A bio equal to the handle is also dropped, so the handle is never shown twice.
    return shown.copy(
        title = account.handle,
        summary = byline?.takeIf { it != account.handle },
        imageUrl = account.avatarUrl,
    )
}
