package com.bririria.amethyst.commons.model.nip30CustomEmojis

// Upper bound on the total number of bytes an archive may inflate to.
private const val MAX_INFLATED_BYTES = 512L * 1024 * 1024

// Tracks output bytes actually inflated across the whole archive and fails once the bound is passed.
private class InflateBudget {
    /**
     * Long, so summing many Int chunks cannot overflow.
     */
    private var used = 0L

    fun spend(bytes: Int) {
        used += bytes
        // Throws IllegalArgumentException past the bound; exactly 512 MB still passes.
        require(used <= MAX_INFLATED_BYTES) { "The archive unpacks to more than 512 MB" }
    }
}
