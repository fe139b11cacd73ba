package com.bririria.amethyst.commons.ui.screen.loggedIn.followPacks.feed

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to the second page.
 */
internal suspend fun pagerScrollToSecondPage(pagerState: PagerState) = pagerState.animateScrollToPage(1)
