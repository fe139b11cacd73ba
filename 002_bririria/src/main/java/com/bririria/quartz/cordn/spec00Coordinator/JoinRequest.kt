package com.bririria.quartz.cordn.spec00Coordinator

import kotlinx.serialization.Serializable

/** A request from [pubKey] to join the group [gid], carrying the key package an admin adds them with. */
@Serializable
data class JoinRequest(
    val gid: String,
    val pubKey: String,
    val keyPackageRef: String,
    val createdAt: Long,
)
