/*
 * Passes an event's searchable text to a local full-text index, either as one joined string or
 * field by field through a visitor that can stop early.
 */
package com.bririria.quartz.nip50Search

/** Receives an event's searchable fields one by one; returning false stops the walk. */
fun interface IndexableFieldVisitor {
    fun visit(value: String?): Boolean
}

/** An event whose text is indexed for local full-text search (NIP-50). */
interface SearchableEvent {
    /** All searchable text, fields joined by [indexableSeparator]. */
    fun indexableContent(): String

    /** The searchable fields in the order [indexableContent] joins them. */
    fun forEachIndexableField(visitor: IndexableFieldVisitor)

    /**
     * Newline unless overridden, which changes how indexableContent joins fields.
     */
    fun indexableSeparator(): String = "\n"
}
