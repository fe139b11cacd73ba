package com.bririria.amethyst.commons.appupdate

/**
 * A newer release. [asset] is null when there is nothing to install in-app,
 * in which case [canInstall] is false.
 */
data class AvailableUpdate(
    val version: String,
    val releaseNotes: String,
    val asset: UpdateAsset?,
    /** Release page. */
    val pageUrl: String,
    val publishedAt: Long,
) {
    /**
     * Computed on each read, so it always matches whether asset is present.
     */
    val canInstall: Boolean get() = asset != null
}
