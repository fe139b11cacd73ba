package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.model.nip29RelayGroups.RelayGroupChannel
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.relayClient.AccountDataSources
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
    val host = AccountHost(client = account.client)

    /** Messages for the user that the shell shows. */
    val toastManager = ToastManager()

    /** The relay data sources this account's screens subscribe to. */
    fun dataSources(): AccountDataSources = dataSources

    /** The HTTP client for a relay's web side (Buzz invite minting). */
    val httpClientBuilder: (NormalizedRelayUrl) -> okhttp3.OkHttpClient = { sharedHttpClient }

    private val sharedHttpClient by lazy { okhttp3.OkHttpClient() }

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
        launchSigner { account.moveRelayGroup(channel, newRelay) }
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
