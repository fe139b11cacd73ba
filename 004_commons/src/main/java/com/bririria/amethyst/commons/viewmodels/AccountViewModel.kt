package com.bririria.amethyst.commons.viewmodels

import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.relayClient.AccountDataSources
import com.bririria.amethyst.commons.service.RoleBasedHttpClientBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The view model every logged-in screen receives: the [account] and the display [settings]
 * the screens read. Feature issues add their actions beside it.
 */
open class AccountViewModel(
    account: Account,
    val settings: UiSettings = UiSettings(),
) : BaseAccountViewModel(account) {
    private val dataSources by lazy { AccountDataSources(account.client) }

    /** The media uploader and other platform services. */
    val host = AccountHost()

    /** Messages for the user that the shell shows. */
    val toastManager = ToastManager()
    /** The feeds of this account's screens. */
    val feedStates by lazy { AccountFeedStates(account, viewModelScope) }

    /** The relay data sources this account's screens subscribe to. */
    fun dataSources(): AccountDataSources = dataSources

    /** The HTTP clients the account's screens fetch with. */
    val httpClientBuilder = RoleBasedHttpClientBuilder()

    /** Gives the private Concord channel a new key, in the background. */
    fun rotateConcordChannelKey(
        communityId: String,
        channelId: String,
    ) {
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

    /** Takes [user] off the account's mute list, in the background. */
    fun show(user: User) {
        launchSigner { account.showUser(user.pubkeyHex) }
    }
}

/** How screens show content: images, video autoplay, and the lighter performance mode. */
class UiSettings(
    showImages: Boolean = true,
    autoPlayVideos: Boolean = true,
    /** Leaves out animations and effects, for slow machines. */
    val isPerformanceMode: Boolean = false,
) {
    private val showImagesFlow = MutableStateFlow(showImages)
    private val autoPlay = MutableStateFlow(autoPlayVideos)

    val autoPlayVideosFlow: StateFlow<Boolean> = autoPlay

    fun showImages(): Boolean = showImagesFlow.value

    fun changeShowImages(show: Boolean) {
        showImagesFlow.value = show
    }

    fun changeAutoPlayVideos(autoPlay: Boolean) {
        this.autoPlay.value = autoPlay
    }
}
