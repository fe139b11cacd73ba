/*
 * Builds the view model that logged-in screens share on top of BaseAccountViewModel. It wires the
 * account's client into relay data sources, a service host, toasts, feeds and HTTP clients. Most
 * actions hand one account call to launchSigner: they return at once, run on the IO dispatcher and
 * turn failures into notices. The two suspend Marmot calls instead run in the caller and let
 * exceptions reach it. UiSettings keeps the display switches in state flows that screens observe
 * and that its change calls update in place.
 */
package com.bririria.amethyst.commons.viewmodels

import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.nip51Lists.interestSets.InterestSetBuilder
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.nip17Dm.followGeohash
import com.bririria.amethyst.commons.model.rooms.roomFor
import com.bririria.amethyst.commons.relayClient.AccountDataSources
import com.bririria.amethyst.commons.model.FeatureSetType
import com.bririria.amethyst.commons.model.NoteLayoutType
import com.bririria.amethyst.commons.state.UiSettingsFlow
import com.bririria.amethyst.commons.state.UiSettingsState
import com.bririria.amethyst.commons.service.RoleBasedHttpClientBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * The view model every logged-in screen receives: the [account] and the display [settings]
 * the screens read. Feature issues add their actions beside it.
 */
open class AccountViewModel(
    account: Account,
    val settings: UiSettings = UiSettings(),
) : BaseAccountViewModel(account) {
    /**
     * Built on first use, so a screen that never asks for data sources never creates them; later
     * calls share this one instance.
     */
    private val dataSources by lazy { AccountDataSources(account.client) }

    /** The media uploader and other platform services. */
    val host = AccountHost(client = account.client)

    /** Messages for the user that the shell shows. */
    val toastManager = ToastManager()

    /** The feeds of this account's screens. */
    val feedStates by lazy { AccountFeedStates(account, viewModelScope) }

    /** The HTTP clients the account's screens fetch with. */
    val httpClientBuilder = RoleBasedHttpClientBuilder()

    /**
     * Built on the first look-up; nip05ClientBuilder returns this same instance whatever address
     * it is given, so all NIP-05 fetches share one OkHttp client and its connection pool.
     */
    private val nip05Client by lazy { OkHttpClient() }

    /** The HTTP client NIP-05 look-ups use, by the address they fetch. */
    fun nip05ClientBuilder(): (String) -> OkHttpClient = { nip05Client }

    /** The relay data sources this account's screens subscribe to. */
    fun dataSources(): AccountDataSources = dataSources

    /** Adds hashtags to and removes them from the account's interest sets (kind 30015). */
    val interestSetBuilder by lazy { InterestSetBuilder(account) { launchSigner(it) } }

    /** Gives the private Concord channel a new key, in the background. */
    fun rotateConcordChannelKey(
        communityId: String,
        channelId: String,
    ) {
        // launchSigner returns at once; the rotation runs on the IO dispatcher, and any failure,
        // signer refusal included, arrives as an ActionFailed notice rather than an exception
        // here.
        launchSigner { account.concord.rotateConcordChannelKey(communityId, channelId) }
    }

    /** Takes the message [rumorId] off the channel's pins, in the background. */
    fun unpinConcordRumor(
        communityId: String,
        channelId: String,
        rumorId: String,
    ) {
        launchSigner { account.concord.unpinConcordRumor(communityId, channelId, rumorId) }
    }

    /** Registers a closed group's invite [code] with its relay, in the background. */
    fun createRelayGroupInvite(
        channel: RelayGroupChannel,
        code: String,
    ) {
        launchSigner { account.createRelayGroupInvite(channel, code) }
    }

    /** Moves the group to [newRelay] in the account's groups list, in the background. */
    fun moveRelayGroup(
        channel: RelayGroupChannel,
        newRelay: NormalizedRelayUrl,
    ) {
        // Fire and forget like the other launchSigner actions: the caller can't tell from the
        // return whether the move happened, only from a notice when it failed.
        launchSigner { account.moveRelayGroup(channel, newRelay) }
    }

    /** Ids of the notes whose zaps are being paid; chat chips show them as pending. */
    val zapsInFlightFlow: StateFlow<Set<String>> = MutableStateFlow(emptySet())

    /** Toggles [reaction] on [note] in the note's room: removes the user's same reactions, else reacts. */
    fun reactToOrDelete(
        note: Note,
        reaction: String,
    ) {
        // roomFor gives null when the note sits in no room for this account, and then nothing
        // happens; otherwise the three-argument reactToOrDelete does the toggle.
        note.roomFor(account)?.let { reactToOrDelete(note, reaction, it) }
    }

    /** Follows the geohash cell [geohash] (a `g` tag in the follow list), in the background. */
    fun followGeohash(geohash: String) {
        launchSigner { account.followGeohash(geohash) }
    }

    /** Takes [user] off the account's mute list, in the background. */
    fun show(user: User) {
        // Only the hex public key is passed on, so the mute list is edited by key, not by the User
        // object.
        launchSigner { account.showUser(user.pubkeyHex) }
    }

    /** Takes [pubkey]'s admin role in the Marmot group [nostrGroupId]; throws when this account may not. */
    suspend fun revokeMarmotGroupAdmin(
        nostrGroupId: String,
        pubkey: String,
    ) {
        // Not wrapped in reportSignerErrors: a refusal or failure throws to the caller, which must
        // catch it.
        account.marmotGroups.revokeAdmin(nostrGroupId, pubkey)
    }

    /** Publishes the KeyPackage relay list (kind 10051) from the outbox relays and a key package on them. */
    suspend fun saveKeyPackageRelayListFromOutbox() = account.marmotGroups.saveKeyPackageRelayListFromOutbox()
}

/** How screens show content: images, video autoplay, and the lighter performance mode. */
class UiSettings(
    showImages: Boolean = true,
    autoPlayVideos: Boolean = true,
    /** Leaves out animations and effects, for slow machines. */
    val isPerformanceMode: Boolean = false,
) : UiSettingsState {
    private val showImagesFlow = MutableStateFlow(showImages)
    private val autoPlay = MutableStateFlow(autoPlayVideos)

    override val autoPlayVideosFlow: StateFlow<Boolean> = autoPlay

    /**
     * Profile pictures read the same flow as showImages, so changeShowImages(false) hides them
     * too.
     */
    override val showProfilePictures: StateFlow<Boolean> = showImagesFlow

    /**
     * The feature set is fixed at construction: true isPerformanceMode gives PERFORMANCE, false
     * gives COMPLETE. The note layout is always AUTHOR_COLUMN, and nothing in this class changes
     * either later.
     */
    override val uiSettingsFlow =
        UiSettingsFlow(MutableStateFlow(if (isPerformanceMode) FeatureSetType.PERFORMANCE else FeatureSetType.COMPLETE), MutableStateFlow(NoteLayoutType.AUTHOR_COLUMN))

    fun showImages(): Boolean = showImagesFlow.value

    fun changeShowImages(show: Boolean) {
        // Collectors see the new value at once; writing the value already held emits nothing, as
        // StateFlow skips equal values.
        showImagesFlow.value = show
    }

    fun changeAutoPlayVideos(autoPlay: Boolean) {
        // this.autoPlay is the flow; the parameter of the same name shadows it.
        this.autoPlay.value = autoPlay
    }
}
