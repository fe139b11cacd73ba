package com.bririria.amethyst.commons.ui.screen.loggedIn.wotNudge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.ui.components.rememberViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.wot.setupErrorText
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.wot.setupStepText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.viewmodels.WebOfTrustSetup
import com.bririria.amethyst.commons.viewmodels.WebOfTrustViewModel
import com.bririria.amethyst.commons.wot.nudge.WebOfTrustNudgeRules
import com.bririria.amethyst.commons.wot.onboarding.TrustProviderHttp
import com.bririria.amethyst.commons.wot.onboarding.TrustProviderOnboarding
import com.bririria.quartz.utils.TimeUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Does the user qualify for the hero nudge at all? Shown once they've built a social graph worth
 * ranking, haven't already enabled a provider, and haven't hidden the nudge. Returns null otherwise.
 */
@Composable
fun rememberWebOfTrustNudge(accountViewModel: AccountViewModel): WebOfTrustViewModel? {
    val account = accountViewModel.account
    if (!account.isWriteable()) return null
    // This platform can't run a provider — don't offer something that can't work.
    if (accountViewModel.host.trustProviderHttp == TrustProviderHttp.Unsupported) return null

    // The key includes the pubkey, so each account gets its own view model.
    val viewModel: WebOfTrustViewModel =
        rememberViewModel(
            "wot-nudge-${account.signer.pubKey}",
            WebOfTrustViewModel.Factory(account, accountViewModel.host.trustProviderHttp, accountViewModel.nip05ClientBuilder()),
        )

    val provider by account.trustProviderList.liveUserRankProvider.collectAsStateWithLifecycle()
    val follows by account.kind3FollowList.flow.collectAsStateWithLifecycle()
    val hiddenUntil by account.settings.webOfTrustNudgeHiddenUntil.collectAsStateWithLifecycle()
    val setup by viewModel.setup.collectAsStateWithLifecycle()
    val completed by viewModel.completed.collectAsStateWithLifecycle()

    // Don't pop the call-to-action mid-flow: once they start (or finish) setup, keep it visible so
    // they see the working state and the result.
    val offered =
        WebOfTrustNudgeRules.shouldOffer(
            followCount = follows.authors.count { it != account.signer.pubKey },
            alreadyConfigured = provider != null,
            hiddenUntil = hiddenUntil,
            now = TimeUtils.now(),
        )
    // When setup is Idle and nothing is completed, the rules alone decide whether to show the
    // nudge.
    if (!offered && setup == WebOfTrustSetup.Idle && completed == null) return null

    return viewModel
}

/**
 * A one-tap nudge to rank the graph with a web-of-trust provider, rendered as a [CircleHeroCard]
 * that gathers the social context (the user's face and their followed faces) and the size of the
 * user's circle.
 *
 * Draws nothing when there are no providers to offer.
 */
@Composable
fun WebOfTrustNudge(
    viewModel: WebOfTrustViewModel,
    accountViewModel: AccountViewModel,
    nav: INav,
    modifier: Modifier = Modifier,
) {
    val account = accountViewModel.account
    val follows by account.kind3FollowList.flow.collectAsStateWithLifecycle()
    val setup by viewModel.setup.collectAsStateWithLifecycle()
    val completed by viewModel.completed.collectAsStateWithLifecycle()

    // The user's own key is removed, so a self-follow counts neither in the circle size nor among
    // the faces.
    val others = remember(follows) { follows.authors - account.signer.pubKey }
    // A face is a profile picture, so show people who have one before anonymous ones, off the main
    // thread (cache look-ups), and cap it.
    val faces by produceState(initialValue = emptyList<String>(), others) {
        value =
            withContext(Dispatchers.Default) {
                // Pictured keys come first, then distinct() drops their second copy from others
                // while keeping order. For example, others [a, b, c] with only b pictured gives
                // [b, a, c], then the first FACE_COUNT are kept.
                val pictured = others.filter { account.cache.getUserIfExists(it)?.profilePicture() != null }
                (pictured + others).distinct().take(FACE_COUNT)
            }
    }

    // Each provider's picture is resolved from its house observer key. Built once per view model.
    val cards =
        remember(viewModel) {
            viewModel.providers.map { onboarding ->
                CircleProvider(id = onboarding.id, name = onboarding.name) { size ->
                    ProviderPicture(onboarding, viewModel, size, accountViewModel, nav)
                }
            }
        }
    if (cards.isEmpty()) return
    // The id survives recreation. If the saved id is no longer among the cards, the first card is
    // used instead.
    var selectedId by rememberSaveable { mutableStateOf(cards.first().id) }
    val selected = cards.firstOrNull { it.id == selectedId } ?: cards.first()
    // Cards are mapped one-to-one from viewModel.providers, so the selected id always has a match
    // here.
    val onboarding = viewModel.providers.first { it.id == selected.id }

    val activation =
        when (val current = setup) {
            is WebOfTrustSetup.Running, is WebOfTrustSetup.Saving -> CircleActivation.Working(setupStepText(current) ?: "")
            is WebOfTrustSetup.Failed -> CircleActivation.Failed(setupErrorText(current, selected.name))
            // Idle covers both before and after setup, so completed decides between the offer and
            // the activated state.
            WebOfTrustSetup.Idle -> if (completed != null) CircleActivation.Activated else CircleActivation.Offer
        }
    val working = activation is CircleActivation.Working

    // The view model is acknowledged before the hide time is stored, for both "not now" and "never
    // ask".
    val dismiss = { until: Long ->
        viewModel.acknowledge()
        account.settings.hideWebOfTrustNudgeUntil(until)
    }

    // nestingBelow is the gap up to 13000 and never negative: 200 others give 12800, and 13000 or
    // more give 0. "Not now" hides for NOT_NOW_SECONDS, which is 30 × 86400 = 2,592,000 seconds.
    // "Never ask" does nothing while setup is working, and otherwise hides until Long.MAX_VALUE.
    CircleHeroCard(
        nudge =
            CircleNudge(
                userFace = userFace(account.signer.pubKey, accountViewModel, nav),
                followedFaces = faces.map { key -> userFace(key, accountViewModel, nav) },
                circleSize = others.size,
                nestingBelow = maxOf(13000, others.size) - others.size,
                providers = cards,
                selected = selected,
                activation = activation,
                onSelectProvider = { selectedId = it.id },
                onActivate = { viewModel.setUp(onboarding) },
                onNotNow = { dismiss(TimeUtils.now() + NOT_NOW_SECONDS) },
                onNeverAsk = { if (!working) dismiss(Long.MAX_VALUE) },
            ),
        modifier = modifier,
    )
}

private fun userFace(
    key: String,
    accountViewModel: AccountViewModel,
    nav: INav,
): @Composable (Dp) -> Unit =
    { size -> UserPicture(key, size, accountViewModel = accountViewModel, nav = nav) }

/** The provider's avatar, from its house observer key, or a branded star while it resolves. */
@Composable
private fun ProviderPicture(
    onboarding: TrustProviderOnboarding,
    viewModel: WebOfTrustViewModel,
    size: Dp,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Keyed on the provider id, so a different provider restarts the lookup. Until the key
    // arrives, the value stays null and the star is drawn.
    val house by produceState<String?>(initialValue = null, onboarding.id) {
        value = viewModel.houseObserverKey(onboarding)
    }
    val key = house
    if (key != null) {
        UserPicture(key, size, accountViewModel = accountViewModel, nav = nav)
    } else {
        Box(Modifier.size(size).background(MaterialTheme.colorScheme.primaryContainer), Alignment.Center) {
            Icon(MaterialSymbols.AutoAwesome, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** How many followed faces the standfirst previews. */
private const val FACE_COUNT = 6

/** How long "not now" hides the nudge. */
private const val NOT_NOW_SECONDS = 30 * 24 * 60 * 60L
