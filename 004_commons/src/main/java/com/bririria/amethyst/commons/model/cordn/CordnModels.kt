package com.bririria.amethyst.commons.model.cordn

/** The per-coordinator reach of a roster: the client's own type. */
typealias CordnCoverage = com.bririria.cordn.client.CordnCoverage

/** What creating a group gave: its id and the people who could not be added, with why. */
data class CordnGroupCreation(
    val gid: String,
    val failed: Map<String, String>,
)

/** One of the account's key packages at a coordinator. [openableHere]: this device holds its private part. */
data class CordnKeyPackageRow(
    val keyPackageRef: String,
    val createdAt: Long,
    val lastResort: Boolean,
    val openableHere: Boolean,
)
