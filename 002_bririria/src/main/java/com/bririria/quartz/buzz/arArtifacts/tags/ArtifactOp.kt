/*
 * Parse is exact and case-sensitive; an unknown code gives null.
 */
package com.bririria.quartz.buzz.arArtifacts.tags

/** What an artifact revision does to the artifact it names. */
enum class ArtifactOp(
    val code: String,
) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    ;

    companion object {
        fun parse(code: String): ArtifactOp? = entries.firstOrNull { it.code == code }
    }
}
