package com.bririria.amethyst.commons.appupdate

/**
 * A desktop release asset: its filename, package type and platform.
 */
data class DesktopAssetFile(
    val filename: String,
    val packageType: DesktopPackage,
    val platform: String,
)
