package com.bririria.kiko.lua

/**
 * Lua table with an array part for keys `1..n` and a hash part for the rest.
 * Carries an optional [metatable]; rawget/rawset bypass metamethods.
 */
class LuaTable(arrayCapacity: Int = 0) {
    private var array = if (arrayCapacity > 0) arrayOfNulls<Any?>(arrayCapacity) else EMPTY
    private var arraySize = 0
    private var hash: LinkedHashMap<Any?, Any?>? = null
    var metatable: LuaTable? = null

    /**
     * Direct [next] resume keyed by [walkKeys]/[walkAt] so a sequential walk is
     * amortised O(n) instead of restarting the hash scan each call (O(n²)).
     */
    private var walkKeys: Array<Any?>? = null
    private var walkAt = 0

    fun rawget(key: Any?): Any? = when (key) {
        is Int -> {
            // An Int key whose low 16 bits are zero is a whole number, and its index is key shr
            // 16. For example, 0x30000 gives index 3.
            if ((key and 0xFFFF) == 0) {
                val i = key shr 16
                if (i in 1..arraySize) {
                    array[i - 1]
                } else {
                    hash?.get(key)
                }
            } else {
                hash?.get(key)
            }
        }
        null -> null
        else -> hash?.get(key)
    }

    /**
     * String keys never reach the array part, so only the hash is searched.
     */
    fun rawget(name: String): Any? = hash?.get(name)

    fun rawgetInt(i: Int): Any? = if (i in 1..arraySize) array[i - 1] else hash?.get(Fix.fromInt(i))

    fun rawsetInt(i: Int, value: Any?) = rawset(Fix.fromInt(i), value)

    fun rawset(key: Any?, value: Any?) {
        // Setting a nil value is removal, but a nil key always fails.
        if (key == null) throw LuaError("table index is nil")
        if (key is Int && (key and 0xFFFF) == 0) {
            val i = key shr 16
            if (i in 1..arraySize) {
                array[i - 1] = value
                // Clearing the last element drops trailing nils, so length() stays a border.
                if (value == null && i == arraySize) trimArray()
                return
            }
            // This appends at the end, then drops any hash copy and pulls in the following keys
            // already stored there.
            if (i == arraySize + 1 && value != null) {
                append(value)
                hash?.remove(key)
                migrateFromHash()
                return
            }
        }
        val h = hash
        if (value == null) h?.remove(key) else (h ?: LinkedHashMap<Any?, Any?>().also { hash = it })[key] = value
    }

    private fun append(value: Any?) {
        if (arraySize == array.size) {
            // Capacity doubles, with a minimum of 4: 0 becomes 4, then 8, then 16.
            array = array.copyOf(maxOf(4, arraySize * 2))
        }
        array[arraySize++] = value
    }

    private fun trimArray() {
        while (arraySize > 0 && array[arraySize - 1] == null) arraySize--
    }

    private fun migrateFromHash() {
        val h = hash ?: return
        while (h.isNotEmpty()) {
            val next = Fix.fromInt(arraySize + 1)
            // This stops at the first gap, and later hash keys stay in the hash.
            val v = h.remove(next) ?: return
            append(v)
        }
    }

    /** Border-based length (`#t`): the size of the array part. */
    fun length(): Int = arraySize

    /** `table.insert(t, i, v)`: shift `i..` right and place [value]. */
    fun insert(index: Int, value: Any?) {
        // Append must go through rawset so it migrates any contiguous run
        // parked in the hash (e.g. keys 3,4 when t[1]/t[2] were set first).
        if (index == arraySize + 1) {
            rawsetInt(index, value); return
        }
        // An index outside 1..n stores the value without shifting anything.
        if (index !in 1..arraySize) {
            rawsetInt(index, value); return
        }
        // This grows the array by one slot. For example, [a,b,c] with insert(2,x) becomes
        // [a,x,b,c].
        append(null)
        for (j in arraySize - 1 downTo index) array[j] = array[j - 1]
        array[index - 1] = value
        migrateFromHash()
    }

    /** `table.remove(t, i)`: shift `i+1..` left and return the removed value. */
    fun removeAt(index: Int): Any? {
        // An index outside 1..n leaves the table unchanged.
        if (index !in 1..arraySize) return null
        val v = array[index - 1]
        for (j in index - 1 until arraySize - 1) array[j] = array[j + 1]
        array[--arraySize] = null
        // An interior nil may now sit at the end.
        trimArray()
        return v
    }

    /** Live keys in iteration order (array part then hash). */
    fun keys(): Array<Any?> {
        val h = hash
        val out = arrayOfNulls<Any>(arraySize + (h?.size ?: 0))
        var n = 0
        for (i in 0 until arraySize) if (array[i] != null) out[n++] = Fix.fromInt(i + 1)
        if (h != null) for (k in h.keys) out[n++] = k
        // Nil array slots are skipped, so the result can be shorter than the allocated array.
        return if (n == out.size) out else out.copyOf(n)
    }

    /** `next(t, key)`: the key after [key], or null when exhausted. */
    fun next(key: Any?): Any? {
        var start = 0
        if (key != null) {
            // Anything that is not a whole-number Int maps to 0 and goes to the hash.
            val i = (key as? Int)?.takeIf { (it and 0xFFFF) == 0 }?.shr(16) ?: 0
            when {
                i in 1..arraySize -> start = i
                i > arraySize -> {
                    // Only a hash key, live or the one the walk returned last, continues the hash scan.
                    if (hash?.containsKey(key) == true || walkKeys?.getOrNull(walkAt) == key) return nextHashKey(key)
                    // An unknown large key skips the array and restarts at the first hash key.
                    start = arraySize
                }
                else -> return nextHashKey(key)
            }
        }
        for (i in start until arraySize) if (array[i] != null) return Fix.fromInt(i + 1)
        return nextHashKey(null)
    }

    /** Next hash-part key after [after] (null → first), or null when done. */
    private fun nextHashKey(after: Any?): Any? {
        val h = hash ?: return null
        val ks: Array<Any?>
        val start: Int
        if (after == null) {
            ks = h.keys.toTypedArray(); walkKeys = ks; start = 0
        } else {
            val cached = walkKeys
            // This reuses the cached snapshot only when after is the key it returned last.
            if (cached != null && walkAt < cached.size && cached[walkAt] == after) {
                ks = cached; start = walkAt + 1
            } else {
                ks = h.keys.toTypedArray(); walkKeys = ks
                walkAt = ks.indexOf(after)
                // If after is not a live key, the iteration ends.
                if (walkAt < 0) return null
                start = walkAt + 1
            }
        }
        var i = start
        // Keys removed after the snapshot was taken are skipped.
        while (i < ks.size && h[ks[i]] == null) i++
        if (i >= ks.size) { walkKeys = null; return null }
        walkAt = i
        return ks[i]
    }

    override fun toString() = "table"

    companion object {
        private val EMPTY = arrayOfNulls<Any?>(0)
    }
}
