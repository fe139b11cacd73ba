package com.bririria.quartz.buzz.apPersonas.tags

/**
 * Flag tag `["shared","true"]` marking a persona as shared.
 */
object SharedTag {
    const val TAG_NAME = "shared"
    const val VALUE = "true"

    /**
     * `"shared" "true"` -- the flag only, no trailing content.
     */
    fun assemble(): Array<String> = arrayOf(TAG_NAME, VALUE)

    /**
     * True iff `tags` carries exactly one `shared` tag and it is exactly
     * `["shared","true"]`. Any `shared` tag with another shape or value makes
     * this false.
     */
    fun isShared(tags: Array<Array<String>>): Boolean {
        var sharedCount = 0
        tags.forEach {
            if (it.isNotEmpty() && it[0] == TAG_NAME) {
                // One malformed shared tag makes the result false, even when a well-formed one is
                // also present.
                if (it.size != 2 || it[1] != VALUE) return false
                sharedCount++
            }
        }
        // Zero tags, or a duplicate such as two ["shared","true"] tags, gives false.
        return sharedCount == 1
    }
}
