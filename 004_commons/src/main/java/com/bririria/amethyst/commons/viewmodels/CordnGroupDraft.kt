/*
 * Keeps the draft of a new group as Compose state inside a view model, so every creation step
 * reads and edits the same values and recomposes on change. The roster and co-admins live in
 * private state lists that are handed out only as copies. remove drops a person from both lists,
 * and toggleAdmin promotes only people already on the roster, so co-admins stay a subset of
 * members.
 */
package com.bririria.amethyst.commons.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.bririria.amethyst.commons.cordn.CordnCoordinatorDiscovery

/**
 * The group being created, shared by the creation steps: its name and description, the people
 * (roster) and co-admins, whether every member is an admin (egalitarian), and the coordinator
 * picked (by the user, or the one that reaches most of the roster).
 */
class CordnGroupDraft : ViewModel() {
    var name by mutableStateOf("")
    var description by mutableStateOf("")
    var egalitarian by mutableStateOf(false)
    var selected by mutableStateOf<String?>(null)
    var userPicked by mutableStateOf(false)
    var discovered by mutableStateOf<CordnCoordinatorDiscovery.Result?>(null)

    private val members = mutableStateListOf<String>()
    private val admins = mutableStateListOf<String>()

    /**
     * A snapshot copy: later edits to the draft don't change a list already handed out.
     */
    val roster: List<String> get() = members.toList()
    val coAdmins: Set<String> get() = admins.toSet()

    fun add(pubKey: String) {
        // Adding someone already listed does nothing, so each key appears once, in order of
        // adding.
        if (pubKey !in members) members += pubKey
    }

    fun remove(pubKey: String) {
        members -= pubKey
        admins -= pubKey
    }

    fun toggleAdmin(pubKey: String) {
        if (pubKey in admins) admins -= pubKey else if (pubKey in members) admins += pubKey
    }

    /** The admins the group starts with: none named (everyone) when egalitarian, else [me] and the co-admins. */
    fun adminPubKeys(me: String): List<String> = if (egalitarian) emptyList() else listOf(me) + admins.filter { it in members }

    fun clear() {
        name = ""
        description = ""
        egalitarian = false
        selected = null
        userPicked = false
        members.clear()
        admins.clear()
    }
}
