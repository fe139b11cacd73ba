/*
 * Describes one candidate release, installable only when it carries an asset.
 */
package com.bririria.amethyst.commons.appupdate

import androidx.compose.runtime.Immutable

/**
 * Normalized representation of a candidate release.
 */
@Immutable
data class AvailableUpdate(
    val version: String,
    val releaseNotes: String,
    val asset: UpdateAsset?,
    val pageUrl: String,
    val publishedAt: Long,
) {
    /**
     * False for any release with no asset.
     */
    val canInstall: Boolean get() = asset != null
}
