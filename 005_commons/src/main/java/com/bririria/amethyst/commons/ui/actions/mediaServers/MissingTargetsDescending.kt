/*
 * Orders candidates with the most missing targets first, e.g. 3 before 1.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

internal class MissingTargetsDescending : Comparator<ImportCandidate> {
    override fun compare(
        a: ImportCandidate,
        b: ImportCandidate,
    ) = compareValues(b.missingTargets.size, a.missingTargets.size)
}
