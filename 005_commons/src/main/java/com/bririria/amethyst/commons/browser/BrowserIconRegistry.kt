/*
 * Remembers titles and icons per coordinate in memory only, in concurrent maps so any thread may
 * read and write them. A null or blank value never overwrites one remembered before.
 */
package com.bririria.amethyst.commons.browser

import java.util.concurrent.ConcurrentHashMap

/** The titles and icons of the apps (napplets, sites) opened in this run, by coordinate, for the prompts that name them. */
class BrowserIconRegistry {
    private val titles = ConcurrentHashMap<String, String>()
    private val icons = ConcurrentHashMap<String, String>()

    fun remember(
        coordinate: String,
        title: String?,
        icon: String?,
    ) {
        title?.takeIf { it.isNotBlank() }?.let { titles[coordinate] = it }
        icon?.takeIf { it.isNotBlank() }?.let { icons[coordinate] = it }
    }

    fun title(coordinate: String): String? = titles[coordinate]

    fun icon(coordinate: String): String? = icons[coordinate]
}
