package com.bririria.amethyst.commons.appupdate

/**
 * One installable artifact attached to a desktop release.
 */
data class DesktopAssetFile(
    val filename: String,
    val packageType: DesktopPackage,
    val platform: String,
)
