/*
 * Compares version strings so that NIP-82 releases sort in order. Two strings that are both SemVer
 * go through the SemVer path. Any other pair falls back to a part-by-part comparison, also used
 * for pre-release identifiers.
 */
package com.bririria.quartz.experimental.nip82SoftwareApps.shared

/**
 * Orders NIP-82 version strings: by SemVer 2.0.0 precedence where both are SemVer (build
 * metadata ignored, a pre-release before its release); else split on `.`, `-` and `_`, numbers
 * compared as integers and before text, text without regard to case, a missing part lowest.
 */
object Nip82VersionComparator : Comparator<String> {
    /**
     * Allows an optional v prefix. The fourth group captures the pre-release part, and build
     * metadata is matched but not captured.
     */
    private val SEMVER = Regex("""v?(\d+)\.(\d+)\.(\d+)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?""")

    override fun compare(
        a: String,
        b: String,
    ): Int {
        val x = SEMVER.matchEntire(a.trim())
        val y = SEMVER.matchEntire(b.trim())
        // If even one side is not SemVer, both sides use the part split. For example, "1.2"
        // against "1.10" compares 2 with 10 and gives a negative result.
        if (x == null || y == null) return compareParts(a.trim().split('.', '-', '_'), b.trim().split('.', '-', '_'))
        for (i in 1..3) {
            // BigInteger handles numbers too large for Long without overflow.
            val c = x.groupValues[i].toBigInteger().compareTo(y.groupValues[i].toBigInteger())
            if (c != 0) return c
        }
        val preA = x.groups[4]?.value
        val preB = y.groups[4]?.value
        return when {
            preA == null && preB == null -> 0
            // A release ranks above its pre-release, so "1.0.0" is greater than "1.0.0-alpha".
            preA == null -> 1
            preB == null -> -1
            else -> compareParts(preA.split('.'), preB.split('.'))
        }
    }

    private fun compareParts(
        a: List<String>,
        b: List<String>,
    ): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            // The side that runs out of parts first is lower, so "1.2" sorts before "1.2.1".
            val p = a.getOrNull(i) ?: return -1
            val q = b.getOrNull(i) ?: return 1
            val m = p.toBigIntegerOrNull()
            val n = q.toBigIntegerOrNull()
            val c =
                when {
                    m != null && n != null -> m.compareTo(n)
                    // A numeric part sorts before text, so "2" sorts before "beta".
                    m != null -> -1
                    n != null -> 1
                    else -> p.compareTo(q, ignoreCase = true)
                }
            if (c != 0) return c
        }
        return 0
    }
}
