/*
 * Formats whole numbers with the default locale's grouping, through one NumberFormat per instance.
 */
package com.bririria.amethyst.commons.util

import java.text.NumberFormat

/** Whole numbers with the grouping of the user's locale (`21,000` in English). */
class PlatformNumberFormatter {
    private val format = NumberFormat.getIntegerInstance()

    fun format(value: Long): String = format.format(value)
}
