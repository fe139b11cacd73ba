package com.bririria.quartz.openagents.nipCapCapabilities.discovery

import androidx.compose.runtime.Immutable
import com.bririria.quartz.openagents.core.ArtifactRef
import com.bririria.quartz.openagents.core.DefinitionRef
import com.bririria.quartz.openagents.core.OaJson
import com.bririria.quartz.openagents.core.QualifiedId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@Immutable
data class CapabilityDefinition(
    val v: Int? = 1,
    val requires: List<String>? = emptyList(),
    val id: String? = null,
    val profile: String? = null,
    val summary: String? = null,
    val input: ArtifactRef? = null,
    val output: ArtifactRef? = null,
    val effects: CapabilityEffects? = null,
    val minimum: JsonObject? = null,
    val support: JsonObject? = null,
    @SerialName("binding_contract")
    val bindingContract: BindingContract? = null,
    val definition: DefinitionRef? = null,
    val meta: JsonObject? = null,
) {
    /** A head only points at a definition and carries no id of its own. */
    fun isHead(): Boolean = definition != null && id == null

    /** Parses the own id, or the referenced definition's id when there is none. */
    fun qualifiedId(): QualifiedId? = QualifiedId.parse(id ?: definition?.id)

    /**
     * Workers with their relays: the remote contract's worker first, followed by
     * every service lane that names a worker.
     */
    fun workers(): List<Pair<String, List<String>>> {
        // Without a binding contract there are no workers, whatever the profile.
        val contract = bindingContract ?: return emptyList()
        val direct =
            contract.remote?.worker?.let {
                // A worker with no relays is still listed, paired with an empty relay list.
                listOf(it to (contract.remote.relays ?: emptyList()))
            } ?: emptyList()
        val lanes: List<Pair<String, List<String>>> =
            (contract.service?.lanes ?: emptyList()).mapNotNull { lane ->
                lane.worker?.let { it to (lane.relays ?: emptyList()) }
            }
        // Order is kept and duplicates are not removed, so a worker named by both remote and a
        // lane appears twice.
        return direct + lanes
    }

    /**
     * Native and plugin profiles are their own transport; services list the distinct
     * transports of their lanes, sorted; anything else uses the contract's transport.
     */
    fun transports(): List<String> =
        when (profile) {
            PROFILE_NATIVE, PROFILE_PLUGIN -> listOfNotNull(profile)
            // Lanes with no transport are dropped and repeats collapse, so lanes "ws", "http",
            // "ws" give ["http", "ws"].
            PROFILE_SERVICE ->
                (bindingContract?.service?.lanes ?: emptyList())
                    .mapNotNull { it.transport }
                    .distinct()
                    .sorted()
            else -> listOfNotNull(bindingContract?.transport)
        }

    fun toJson(): String = OaJson.json.encodeToString(serializer(), this)

    companion object {
        const val PROFILE_NATIVE = "native"
        // Executor and adapter profiles have no branch of their own and take the contract's single
        // transport.
        const val PROFILE_EXECUTOR = "executor"
        const val PROFILE_PLUGIN = "plugin"
        const val PROFILE_ADAPTER = "adapter"
        const val PROFILE_SERVICE = "service"

        // Malformed content throws instead of returning null.
        fun parse(content: String): CapabilityDefinition = OaJson.json.decodeFromString(serializer(), content)
    }
}
