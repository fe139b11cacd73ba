package com.bririria.quartz.experimental.decentralizedLists

import com.bririria.quartz.nip01Core.core.TagArrayBuilder

/** The `description` tag of a list header or item. */
fun <T> TagArrayBuilder<T>.description(text: String): TagArrayBuilder<T> = addUnique(arrayOf("description", text))
