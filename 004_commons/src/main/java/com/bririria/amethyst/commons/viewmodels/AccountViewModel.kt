package com.bririria.amethyst.commons.viewmodels

import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.nip51Lists.interestSets.InterestSetBuilder
import com.bririria.amethyst.commons.relayClient.AccountDataSources
import com.bririria.amethyst.commons.model.FeatureSetType
import com.bririria.amethyst.commons.model.NoteLayoutType
import com.bririria.amethyst.commons.state.UiSettingsFlow
import com.bririria.amethyst.commons.state.UiSettingsState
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

    /** The HTTP clients the account's screens fetch with. */
    val httpClientBuilder = RoleBasedHttpClientBuilder()

    /** The relay data sources this account's screens subscribe to. */
    fun dataSources(): AccountDataSources = dataSources

    /** Adds hashtags to and removes them from the account's interest sets (kind 30015). */
    val interestSetBuilder by lazy { InterestSetBuilder(account) { launchSigner(it) } }

    /** Takes [user] off the account's mute list, in the background. */
    fun show(user: User) {
        launchSigner { account.showUser(user.pubkeyHex) }
    }

    /** Takes [pubkey]'s admin role in the Marmot group [nostrGroupId]; throws when this account may not. */
    suspend fun revokeMarmotGroupAdmin(
        nostrGroupId: String,
        pubkey: String,
    ) {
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

    override val showProfilePictures: StateFlow<Boolean> = showImagesFlow

    override val uiSettingsFlow =
        UiSettingsFlow(MutableStateFlow(if (isPerformanceMode) FeatureSetType.PERFORMANCE else FeatureSetType.COMPLETE), MutableStateFlow(NoteLayoutType.AUTHOR_COLUMN))

    fun showImages(): Boolean = showImagesFlow.value

    fun changeShowImages(show: Boolean) {
        showImagesFlow.value = show
    }

    fun changeAutoPlayVideos(autoPlay: Boolean) {
        this.autoPlay.value = autoPlay
    }
}
