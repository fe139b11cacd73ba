package com.bririria.quartz.experimental.decentralizedLists.header

import androidx.compose.runtime.Immutable

/**
 * One field a list header declares for its items: the tag [name] an item carries the value in,
 * whether items must carry it ([requirement], e.g. `required` or `optional`), and the value's
 * [type] (e.g. `string`, `url`, `tel`, `geohash`).
 */
@Immutable
data class FieldDeclaration(
    val name: String,
    val requirement: String,
    val type: String,
)
