package com.bririria.amethyst.commons.ui.screen.loggedIn.lists.display.packs

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.starterPack.StarterPackEvent

/**
 * One people list of the [account] at [address]: a follow set (kind 30000) or a follow pack
 * (kind 39089). Adding or removing a member, or deleting the list, signs the change and sends it to
 * the account's relays.
 */
class FollowPackViewModel(
    val account: Account,
    val address: Address,
) {
    val note: AddressableNote = account.cache.getOrCreateAddressableNote(address)

    fun title(): String =
        when (val event = note.event) {
            is FollowSetEvent -> event.titleOrName()
            is StarterPackEvent -> event.titleOrName()
            else -> address.dTag
        }

    /** The public members, in the list's order. */
    fun members(): List<HexKey> =
        when (val event = note.event) {
            is FollowSetEvent -> event.publicMembers().map { it.pubKey }
            is StarterPackEvent -> event.followIdSet().toList()
            else -> emptyList()
        }

    fun isOwn(): Boolean = address.pubKeyHex == account.pubKey

    suspend fun addUserToSet(user: User) {
        val next =
            when (val event = note.event) {
                is FollowSetEvent -> FollowSetEvent.addUser(event, user.pubkeyHex, user.bestRelayHint(), false, account.signer)
                is StarterPackEvent -> StarterPackEvent.addUser(event, user.pubkeyHex, user.bestRelayHint(), account.signer)
                else -> return
            }
        account.sendMyPublicAndPrivateOutbox(next)
    }

    suspend fun removeUserFromSet(user: User) {
        val next =
            when (val event = note.event) {
                is FollowSetEvent -> FollowSetEvent.removeUser(event, user.pubkeyHex, false, account.signer)
                is StarterPackEvent -> StarterPackEvent.removeUser(event, user.pubkeyHex, account.signer)
                else -> return
            }
        account.sendMyPublicAndPrivateOutbox(next)
    }

    /** Asks the relays to delete the list (NIP-09). */
    suspend fun deleteSet() {
        val event = note.event ?: return
        account.sendMyPublicAndPrivateOutbox(account.sign(DeletionRequestEvent.build(listOf(event))))
    }
}

/** The list menu's action on [viewModel]'s list: delete it. */
fun BaseAccountViewModel.listActionsMenuSignerAction(viewModel: FollowPackViewModel): suspend () -> Unit = { viewModel.deleteSet() }
