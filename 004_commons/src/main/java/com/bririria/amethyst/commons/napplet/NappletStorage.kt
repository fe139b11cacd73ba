package com.bririria.amethyst.commons.napplet

/**
 * Where the host persists napplet key-value storage, partitioned by `coordinate`.
 */
interface NappletStorage {
    /**
     * Reads a value, or `null` when the key is unset.
     */
    suspend fun get(
        coordinate: String,
        key: String,
    ): String?

    suspend fun set(
        coordinate: String,
        key: String,
        value: String,
    )

    /**
     * Stores a value charged against [quotaCoordinate]. The default ignores
     * [quotaCoordinate] and stores as the three-argument [set].
     */
    suspend fun set(
        coordinate: String,
        key: String,
        value: String,
        quotaCoordinate: String,
    ) = set(coordinate, key, value)

    /**
     * Keys are partitioned by coordinate, so removing a key under one coordinate leaves the same
     * key under any other coordinate untouched.
     */
    suspend fun remove(
        coordinate: String,
        key: String,
    )

    /** Every key stored under [coordinate]. */
    suspend fun keys(coordinate: String): List<String>
}
