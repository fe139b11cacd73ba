/*
 * Six accent colors, each carrying a fixed integer screen code.
 */
package com.bririria.amethyst.commons.model

enum class AccentColorType(
    val screenCode: Int,
) {
    PURPLE(0),
    BLUE(1),
    GREEN(2),
    ORANGE(3),
    RED(4),
    PINK(5),
}
