package com.bririria.cordn.client

/**
 * What one configured coordinator gave us for a group.
 *
 * @property coordinatorPubKey the coordinator this row is about.
 * @property reachable the delivered lines reached through this coordinator.
 * @property unreachable the lines that could not be reached through this coordinator.
 * @property answered whether this coordinator answered at all.
 */
public data class CordnCoverage(
    val coordinatorPubKey: String,
    val reachable: Set<String>,
    val unreachable: Set<String>,
    val answered: Boolean,
)
