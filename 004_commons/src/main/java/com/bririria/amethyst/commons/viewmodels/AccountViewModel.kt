package com.bririria.amethyst.commons.viewmodels

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.nip51Lists.interestSets.InterestSetBuilder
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

    /** The relay data sources this account's screens subscribe to. */
    fun dataSources(): AccountDataSources = dataSources

    /** Adds hashtags to and removes them from the account's interest sets (kind 30015). */
    val interestSetBuilder by lazy { InterestSetBuilder(account) { launchSigner(it) } }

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
