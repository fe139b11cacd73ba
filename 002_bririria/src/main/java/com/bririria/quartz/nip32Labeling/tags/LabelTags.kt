/*
 * Reads and writes NIP-32 label tags as bare string arrays.
 */
package com.bririria.quartz.nip32Labeling.tags

/** `["L", namespace]`: the label namespace an event uses (NIP-32). */
object LabelNamespaceTag {
    const val TAG_NAME = "L"

    /**
     * Returns null unless the tag is named L and has at least one value; further entries are
     * ignored.
     */
    fun parse(tag: Array<String>): String? = if (tag.size >= 2 && tag[0] == TAG_NAME) tag[1] else null

    fun assemble(namespace: String): Array<String> = arrayOf(TAG_NAME, namespace)
}

/** `["l", label, namespace]`: a label within a namespace (NIP-32). */
object LabelTag {
    const val TAG_NAME = "l"

    fun assemble(
        label: String,
        namespace: String,
    ): Array<String> = arrayOf(TAG_NAME, label, namespace)
}
