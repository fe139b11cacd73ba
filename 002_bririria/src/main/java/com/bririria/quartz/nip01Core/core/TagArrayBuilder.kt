/*
 * Collects tags in a mutable list and hands them out as a TagArray. Empty tags are always dropped,
 * and the unique variants compare only the name, plus the first value for addUniqueValueIfNew.
 */
package com.bririria.quartz.nip01Core.core

/**
 * Builds an event's tags in order. The type parameter ties tag helpers to the event kind they
 * belong to; every method returns the builder, so calls chain.
 */
class TagArrayBuilder<T> {
    private val tags = ArrayList<Array<String>>()

    fun add(tag: Array<String>): TagArrayBuilder<T> {
        if (tag.isNotEmpty()) tags.add(tag)
        return this
    }

    fun addAll(list: List<Array<String>>): TagArrayBuilder<T> {
        list.forEach { add(it) }
        return this
    }

    fun addAll(array: TagArray): TagArrayBuilder<T> {
        array.forEach { add(it) }
        return this
    }

    /** Adds [tag] in place of every tag with the same name: the event keeps one tag of that name. */
    fun addUnique(tag: Array<String>): TagArrayBuilder<T> {
        if (tag.isEmpty()) return this
        // Keeps the position of the first tag with the same name. With [a,x],[b],[a,y],
        // addUnique([a,z]) removes both a tags and puts [a,z] at index 0, giving [a,z],[b].
        val at = tags.indexOfFirst { it[0] == tag[0] }
        tags.removeAll { it[0] == tag[0] }
        if (at < 0) tags.add(tag) else tags.add(at, tag)
        return this
    }

    /** Adds [tag] unless a tag with the same name and first value is already there. */
    fun addUniqueValueIfNew(tag: Array<String>): TagArrayBuilder<T> {
        if (tag.isEmpty()) return this
        // A tag with only a name matches another name-only tag of that name, since both
        // getOrNull(1) calls give null.
        val exists = tags.any { it[0] == tag[0] && it.getOrNull(1) == tag.getOrNull(1) }
        if (!exists) tags.add(tag)
        return this
    }

    /** Removes every tag named [name]. */
    fun remove(name: String): TagArrayBuilder<T> {
        tags.removeAll { it[0] == name }
        return this
    }

    /** Removes the tags named [name] whose first value is [value]. */
    fun remove(
        name: String,
        value: String,
    ): TagArrayBuilder<T> {
        tags.removeAll { it[0] == name && it.getOrNull(1) == value }
        return this
    }

    fun build(): TagArray = tags.toTypedArray()
}
