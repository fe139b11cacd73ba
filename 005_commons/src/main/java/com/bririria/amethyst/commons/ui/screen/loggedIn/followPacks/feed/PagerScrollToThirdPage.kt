package com.bririria.amethyst.commons.ui.screen.loggedIn.followPacks.feed

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to the third page.
 */
internal suspend fun pagerScrollToThirdPage(pagerState: PagerState) = pagerState.animateScrollToPage(2)
