/*
 * Holds a process-wide map from group key to admin keys that only ever grows. It is updated
 * atomically through a StateFlow, so observers see each addition.
 */
package com.bririria.amethyst.commons.model.nip29RelayGroups

import com.bririria.quartz.nip29RelayGroups.GroupId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The admins seen for each group (by [GroupId.toKey]), kept after they leave the live roster, so a
 * migration that a former admin announces is still trusted.
 */
object RelayGroupAdminCache {
    private val admins = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val flow: StateFlow<Map<String, Set<String>>> = admins

    fun remember(
        groupId: GroupId,
        pubKeys: Set<String>,
    ) {
        // An empty roster adds nothing and never creates an empty entry.
        if (pubKeys.isEmpty()) return
        admins.update { known ->
            val key = groupId.toKey()
            val before = known[key].orEmpty()
            // Returns the same map when nothing is new, so the flow does not emit. Known {A} plus
            // {A, B} stores {A, B}; {A} again changes nothing.
            if (before.containsAll(pubKeys)) known else known + (key to before + pubKeys)
        }
    }
}
