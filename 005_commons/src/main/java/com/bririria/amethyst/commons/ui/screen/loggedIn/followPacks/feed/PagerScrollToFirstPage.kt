package com.bririria.amethyst.commons.ui.screen.loggedIn.followPacks.feed

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to the first page.
 */
internal suspend fun pagerScrollToFirstPage(pagerState: PagerState) = pagerState.animateScrollToPage(0)
