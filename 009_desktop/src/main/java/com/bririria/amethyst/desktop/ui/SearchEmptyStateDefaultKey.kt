/*
 * Returns null for every item, giving all rows one shared content type.
 */
package com.bririria.amethyst.desktop.ui

internal fun SearchEmptyStateDefaultContentType(item: Any?): Any? = null
