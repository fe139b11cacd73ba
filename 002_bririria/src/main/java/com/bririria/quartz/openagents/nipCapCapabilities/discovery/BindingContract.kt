package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import com.bririria.quartz.openagents.core.ArtifactRef
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Binding details for a capability. Every field is optional.
 */
@Serializable
@Immutable
data class BindingContract(
    @SerialName("interface") val interfaceId: String? = null,
    val transport: String? = null,
    val operation: String? = null,
    val operations: List<String>? = null,
    val remote: RemoteContract? = null,
    val plugin: String? = null,
    val abi: List<String>? = null,
    val task: ArtifactRef? = null,
    val context: ArtifactRef? = null,
    val isolation: List<String>? = null,
    val service: ServiceContract? = null,
    val x402: JsonObject? = null,
)
