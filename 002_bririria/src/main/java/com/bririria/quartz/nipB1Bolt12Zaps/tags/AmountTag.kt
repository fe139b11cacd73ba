/*
 * Turns an `amount` tag into its millisats; the value is trimmed first, so ` 21000 ` reads as
 * 21000.
 */
package com.bririria.quartz.nipB1Bolt12Zaps.tags

/** The `amount` tag of a zap request or BOLT12 zap intent: the amount in millisats. */
object AmountTag {
    const val TAG_NAME = "amount"

    /** The millisats of an `amount` [tag]; null for another tag or a value that is no number. */
    fun parse(tag: Array<String>): Long? = if (tag.size > 1 && tag[0] == TAG_NAME) tag[1].trim().toLongOrNull() else null
}
