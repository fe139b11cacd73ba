package com.bririria.amethyst.commons.ui.screen.loggedIn.hashtag

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bririria.amethyst.commons.feeds.custom.FeedDefinition
import com.bririria.amethyst.commons.feeds.custom.FeedSource
import com.bririria.amethyst.commons.search.SearchQuery
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton

/** The notes tagged `#`[hashtag] (the screen of `Route.Hashtag`), drawn by [feed]. */
@Composable
fun HashtagScreen(
    hashtag: String,
    nav: INav,
    feed: @Composable (FeedDefinition) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("#$hashtag", nav)
        feed(remember(hashtag) { FeedDefinition("hashtag-$hashtag", "#$hashtag", FeedSource.Filter(SearchQuery(hashtags = listOf(hashtag)))) })
    }
}
