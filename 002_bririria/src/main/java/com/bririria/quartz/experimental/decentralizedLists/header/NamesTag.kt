package com.bririria.quartz.experimental.decentralizedLists.header

import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** The `names` tag: what one element and several elements of the list are called. */
fun <T> TagArrayBuilder<T>.names(
    singular: String,
    plural: String,
): TagArrayBuilder<T> = addUnique(arrayOf("names", singular, plural))
