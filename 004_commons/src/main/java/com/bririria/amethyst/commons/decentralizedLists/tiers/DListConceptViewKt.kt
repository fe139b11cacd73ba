@file:JvmName("DListConceptViewKt")

package com.bririria.amethyst.commons.decentralizedLists.tiers

import com.bririria.amethyst.commons.decentralizedLists.DListHeaderView
import com.bririria.amethyst.commons.decentralizedLists.DListItemView

/**
 * Routes an item through the concept dispatcher. The community
 * coordinate the row authored on maps to a candidate concept;
 * that candidate's [DListConceptView.applies] check (the concrete
 * field gate — `github-username`, …) decides whether the row is
 * actually a typed entry, or whether it falls through to the
 * generic default projector.
 *
 * Returns the matched concept or {@code null} for a generic render.
 */
fun conceptViewFor(
    communityCoordinate: String?,
    item: Array<Array<String>>,
    definition: DListHeaderView,
): DListConceptView? {
    // A null or unknown coordinate returns before any cell is scanned.
    val concept = DListConceptView.of(communityCoordinate) ?: return null
    return concept.takeIf { it.applies(item, definition) }
}

/**
 * The first non-blank value the item carries for [name], trimmed,
 * or {@code null} when the view doesn't name the column or no item
 * row carries it.
 */
fun Array<Array<String>>.declaredValue(
    definition: DListHeaderView,
    name: String,
): String? {
    // The view must declare the column. Otherwise this returns null even when the row carries a
    // value for it.
    definition.field(name) ?: return null
    // The first cell with a non-blank value wins, and cells with fewer than two entries are
    // skipped. For example, [["github-username"," "],["github-username"," @octo "]] gives "@octo".
    return this
        .firstOrNull { cell ->
            cell.size > 1 && cell[0] == name && cell[1].isNotBlank()
        }?.get(1)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

/** Field carrying a GitHub handle on the github-accounts view. */
const val GITHUB_HANDLE_FIELD = "github-username"

/** Field carrying the user-authored byline on the github-accounts view. */
const val GITHUB_BYLINE_FIELD = "description"

/** A GitHub login: alphanumeric first character, then up to 38 alphanumerics or dashes. */
private val GITHUB_HANDLE = Regex("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,38})$")

/**
 * Decodes the row as a GitHub account, or {@code null} when it carries
 * no valid handle. A leading {@code "@"} on the handle is stripped.
 */
fun githubAccountOf(
    item: Array<Array<String>>,
    definition: DListHeaderView,
): GitHubAccount? {
    // Only one "@" is removed, after trimming: " @octo " becomes "octo", while "@@octo" becomes
    // "@octo" and fails the pattern.
    val handle = item.declaredValue(definition, GITHUB_HANDLE_FIELD)?.removePrefix("@") ?: return null
    if (!GITHUB_HANDLE.matches(handle)) return null
    return GitHubAccount(handle, item.declaredValue(definition, GITHUB_BYLINE_FIELD))
}

/**
 * Shows the row as a GitHub account: the handle as title, the byline
 * (or the existing summary) unless it just repeats the handle, and the
 * GitHub avatar.
 */
fun githubPresentation(
    item: Array<Array<String>>,
    definition: DListHeaderView,
    shown: DListItemView,
): DListItemView {
    val account = githubAccountOf(item, definition) ?: return shown
    // The byline takes priority. The old summary is kept only when it differs from the handle.
    val summary = account.byline ?: shown.summary?.takeIf { it != account.handle }
    // This is checked again because the byline itself may equal the handle, in which case no
    // summary is shown.
    return shown.copy(
        title = account.handle,
        summary = summary?.takeIf { it != account.handle },
        image = account.avatarUrl,
    )
}
