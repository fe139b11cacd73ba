/*
 * Builds the listening-history screen from the account's own listen-progress records: a breakdown
 * of the most-heard feeds, followed by the records grouped by calendar day. The progress version
 * flow drives recomputation. Each new version re-reads the records, and the feed summary and day
 * groups are remembered against that list. Each record row resolves its episode to an addressable
 * note and reuses the queue row for display and navigation. The feed breakdown scales every bar
 * against the largest listening time in the list.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.ui.components.EmptyState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.drss.DrssFeedHeard
import com.bririria.amethyst.commons.drss.DrssHistory
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_history_empty
import com.bririria.amethyst.commons.resources.drss_history_feeds
import com.bririria.amethyst.commons.resources.drss_history_finished
import com.bririria.amethyst.commons.resources.drss_history_title
import com.bririria.amethyst.commons.resources.drss_history_today
import com.bririria.amethyst.commons.resources.drss_history_yesterday
import com.bririria.amethyst.commons.ui.note.DateSkeletonFormatter
import com.bririria.amethyst.commons.ui.note.calendarYearAndDay
import com.bririria.amethyst.commons.ui.note.types.formatListenClock
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.drss.listenProgress.DrssListenProgress
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.utils.TimeUtils

/**
 * Everything listened to, grouped by day, with a breakdown of the feeds heard: how often and for
 * how long. Every row opens its episode.
 */
@Composable
fun DrssHistoryScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val drss = accountViewModel.account.drss
    // The version is collected only as a signal. A new value recomposes the screen and changes the
    // remember key below, so the records are read again.
    val progressVersion by drss.progressVersion.collectAsStateWithLifecycle()
    val records =
        remember(progressVersion) {
            // The records are read only when the version changes, not on every recomposition.
            drss.myProgress()
        }
    // `take` keeps the first TOP_FEEDS entries in whatever order feedsHeard returns them, so the
    // breakdown shows at most ten feeds.
    val feeds = remember(records) { DrssHistory.feedsHeard(records).take(TOP_FEEDS) }
    val days =
        remember(records) {
            // createdAt is in seconds and is multiplied by 1000 to get milliseconds. groupBy keeps
            // keys in first-seen order, so days and the records within each day follow the order
            // returned by myProgress.
            records.groupBy { calendarYearAndDay(it.createdAt * 1000) }.toList()
        }
    val dayFormatter = remember { DateSkeletonFormatter("yMMMEd") }
    val today = remember { calendarYearAndDay(TimeUtils.nowMillis()) }
    // one day earlier, in milliseconds
    val yesterday = remember { calendarYearAndDay(TimeUtils.nowMillis() - 86_400_000) }

    DrssScreenFrame(stringRes(Res.string.drss_history_title), nav) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            if (records.isEmpty()) {
                item(key = "empty") { EmptyState(stringRes(Res.string.drss_history_empty)) }
            }

            if (feeds.isNotEmpty()) {
                item(key = "feeds") {
                    DrssFeedsHeard(feeds, accountViewModel)
                }
            }

            days.forEach { (day, dayRecords) ->
                item(key = "day$day") {
                    val label =
                        when (day) {
                            // These branches match only when calendarYearAndDay returns a value
                            // equal to the one computed for the current or previous day.
                            today -> stringRes(Res.string.drss_history_today)
                            yesterday -> stringRes(Res.string.drss_history_yesterday)
                            else -> dayFormatter.format(dayRecords.first().createdAt * 1000)
                        }
                    Text(
                        text = label,
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 6.dp),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // LazyColumn rejects duplicate keys, so this relies on every record having a
                // distinct dTag.
                items(dayRecords.size, key = { "r" + dayRecords[it].dTag() }) { index ->
                    DrssHistoryRow(dayRecords[index], accountViewModel, nav)
                }
            }
        }
    }
}

@Composable
fun DrssHistoryRow(
    record: DrssListenProgress,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val note =
        remember(record) {
            // The note is built from the episode's kind, pubKeyHex and dTag, and fetched from or
            // added to LocalCache. This lookup is remembered per record.
            record.episode()?.let { LocalCache.getOrCreateAddressableNote(Address(it.kind, it.pubKeyHex, it.dTag)) }
        }
    // A record whose episode is null emits nothing, so that list item is empty.
    if (note == null) return
    DrssQueueRow(note, isCurrent = false, accountViewModel) {
        // If routeFor returns null, tapping the row does nothing.
        routeFor(note, accountViewModel.account)?.let { nav.nav(it) }
    }
}

private val BarShape = RoundedCornerShape(4.dp)

/** How many feeds the breakdown shows. */
private const val TOP_FEEDS = 10

/**
 * Time per feed, as proportional bars, each labelled with the feed author's name.
 */
@Composable
private fun DrssFeedsHeard(
    feeds: List<DrssFeedHeard>,
    accountViewModel: AccountViewModel,
) {
    // maxOf throws on an empty list; the caller only invokes this when feeds is non-empty. The
    // floor of 1 prevents division by zero when every feed has zero seconds. Example: with a
    // maximum of 3600 s, a feed of 900 s gets a width fraction of 0.25.
    val most = feeds.maxOf { it.heardSeconds }.coerceAtLeast(1)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringRes(Res.string.drss_history_feeds),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )

        feeds.forEach { feed ->
            val user = remember(feed.feed) { LocalCache.getOrCreateUser(feed.feed) }
            val name by observeUserName(user, accountViewModel)
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            val finished =
                pluralStringRes(
                    Res.plurals.drss_history_finished,
                    feed.finished,
                    feed.finished,
                )

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    modifier = Modifier.width(120.dp),
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The outer box takes the width left over between the 120 dp name and the 72 dp
                // totals. The bar fills a fraction of that width.
                Box(Modifier.weight(1f).height(14.dp)) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth(
                                    (feed.heardSeconds.toFloat() / most).coerceIn(0.02f, 1f),
                                ).height(14.dp)
                                .clip(BarShape)
                                .background(MaterialTheme.colorScheme.primary),
                    )
                }
                Column(
                    modifier = Modifier.width(72.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The total listening time for the feed, in seconds, formatted as a clock
                    // string.
                    Text(
                        text = formatListenClock(feed.heardSeconds),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = finished,
                        color = MaterialTheme.colorScheme.grayText,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
