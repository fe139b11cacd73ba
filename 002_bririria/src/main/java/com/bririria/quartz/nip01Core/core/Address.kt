/*
 * Turns an addressable event's coordinates into the `kind:pubkey:d-tag` string and back. That
 * string is also the sort key and the text form, so ordering and printing both go through toValue.
 */
package com.bririria.quartz.nip01Core.core

import androidx.compose.runtime.Immutable

/**
 * The address of an addressable or replaceable event: `kind:pubkey:d-tag`.
 */
@Immutable
data class Address(
    val kind: Int,
    val pubKeyHex: HexKey,
    val dTag: String = "",
) : Comparable<Address> {
    fun toValue(): String = assemble(kind, pubKeyHex, dTag)

    /**
     * Ordering is plain string order, so kinds sort as text: "10002:..." comes before "3:...".
     */
    override fun compareTo(other: Address): Int = toValue().compareTo(other.toValue())

    override fun toString(): String = toValue()

    companion object {
        fun assemble(
            kind: Int,
            pubKeyHex: HexKey,
            dTag: String,
        ): String = "$kind:$pubKeyHex:$dTag"

        /**
         * Parses `kind:pubkey:d-tag`. The d-tag may itself hold colons; a bad kind or a pubkey that
         * is not 64 hex characters gives null.
         */
        fun parse(value: String): Address? {
            val first = value.indexOf(':')
            if (first <= 0) return null
            val second = value.indexOf(':', first + 1)
            val kind = value.substring(0, first).toIntOrNull() ?: return null
            if (kind < 0) return null
            // With no second colon, everything after the first colon is the pubkey and the d-tag
            // is empty. Uppercase hex passes because it is lowercased before the check and stored
            // lowercased.
            val pubKey = if (second < 0) value.substring(first + 1) else value.substring(first + 1, second)
            if (!isValid(pubKey.lowercase())) return null
            val dTag = if (second < 0) "" else value.substring(second + 1)
            return Address(kind, pubKey.lowercase(), dTag)
        }
    }
}
