/*
 * Group metadata whose admin check treats an empty admin list as "everyone is an admin".
 */
package com.bririria.quartz.cordn.spec01GroupMetadata

import kotlinx.serialization.Serializable

/** A group's name, description and admins; an empty [admins] list makes every member an admin. */
@Serializable
data class CordnGroupMetadata(
    val name: String,
    val description: String = "",
    val admins: List<String> = emptyList(),
) {
    /**
     * With admins empty this is true for any key; otherwise the key must match an entry exactly.
     */
    fun isAdmin(pubKey: String): Boolean = admins.isEmpty() || pubKey in admins
}
