/*
 * Checks for an absolute http or https URL, with the scheme in any case and a host part before the
 * first /, ? or #.
 */
package com.bririria.amethyst.commons.util

/** True for an absolute http(s) address with a host. */
fun isWebLink(url: String): Boolean {
    val scheme = url.substringBefore("://", "").lowercase()
    if (scheme != "http" && scheme != "https") return false
    return url.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore('#').isNotEmpty()
}
