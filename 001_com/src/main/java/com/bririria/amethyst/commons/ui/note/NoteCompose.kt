/*
 * Renders a note as a card. rendererFor maps the event's class to a NoteRenderer; its guards send
 * text notes naming a webxdc app, and articles carrying episode audio, to their own renderers
 * before the plain cases are tried. RenderNoteBody dispatches on that value and casts the event to
 * the class rendererFor matched. NoteCompose observes the note, the account's mutes and follows
 * and the reports aimed at the note. It reruns spamCheck when any of them changes, then either
 * returns a placeholder or draws header, body, reactions and zaps. The header's actions menu
 * reports notes through reportNote and reportAndMuteAuthor.
 */
package com.bririria.amethyst.commons.ui.note

import com.bririria.amethyst.commons.ui.note.types.episodeAudio
import com.bririria.amethyst.commons.ui.note.types.DrssEpisode
import com.bririria.amethyst.commons.nip15Marketplace.ui.RenderStall
import com.bririria.amethyst.commons.nip99Classifieds.ui.RenderClassifieds
import com.bririria.amethyst.commons.nip99Classifieds.ui.RenderShippingOption
import com.bririria.quartz.nip99Classifieds.shipping.ShippingOptionEvent
import com.bririria.quartz.nip15Marketplace.stall.StallEvent
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.amethyst.commons.nip64Chess.ui.ChessNoteCard
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import com.bririria.amethyst.commons.ui.note.types.RenderRelayGroupMessage
import com.bririria.quartz.nipC7Chats.ChatEvent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.TextButton
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcApp
import com.bririria.amethyst.commons.ui.platform.InlineNappletStatus
import com.bririria.amethyst.commons.ui.platform.LocalWebxdcRunner
import com.bririria.quartz.nip92IMeta.imetas
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.nip43RelayMembers.ui.RelayAddMemberCard
import com.bririria.amethyst.commons.nip43RelayMembers.ui.RelayMembershipListCard
import com.bririria.amethyst.commons.nip43RelayMembers.ui.RelayRemoveMemberCard
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.event.observeNote
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.more_options
import com.bririria.amethyst.commons.resources.nest_edit_title
import com.bririria.amethyst.commons.resources.note_copy_id
import com.bririria.amethyst.commons.resources.note_copy_text
import com.bririria.amethyst.commons.resources.note_open_profile
import com.bririria.amethyst.commons.resources.note_report_and_mute
import com.bririria.amethyst.commons.resources.note_report_spam
import com.bririria.amethyst.commons.ui.components.SensitivityWarning
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.hovercard.UserHoverCardAnchor
import com.bririria.amethyst.commons.ui.note.elements.DisplayFollowingCommunityInPost
import com.bririria.amethyst.commons.ui.note.elements.StaleRelayHint
import com.bririria.amethyst.commons.ui.note.elements.TimeAgo
import com.bririria.amethyst.commons.ui.note.types.KindCardText
import com.bririria.amethyst.commons.ui.note.types.LocalKindCardCanPreview
import com.bririria.amethyst.commons.ui.note.types.MeetingSpaceCard
import com.bririria.amethyst.commons.ui.note.types.RenderLongFormContent
import com.bririria.amethyst.commons.ui.note.types.RenderPoll
import com.bririria.amethyst.commons.ui.note.types.RenderUnknownKind
import com.bririria.amethyst.commons.ui.note.types.RenderDListItem
import com.bririria.amethyst.commons.ui.note.types.RenderEntityRating
import com.bririria.amethyst.commons.ui.note.types.RenderCapabilityDiscovery
import com.bririria.amethyst.commons.ui.screen.loggedIn.nests.room.edit.EditNestSheet
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.nip43RelayMembers.addMember.RelayAddMemberEvent
import com.bririria.quartz.nip43RelayMembers.list.RelayMembershipListEvent
import com.bririria.quartz.nip43RelayMembers.removeMember.RelayRemoveMemberEvent
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent
import com.bririria.quartz.nip56Reports.ReportEvent
import com.bririria.quartz.nip56Reports.ReportType
import com.bririria.quartz.nip88Polls.poll.PollEvent
import com.bririria.amethyst.commons.ui.note.types.RenderBolt12ZapIntent
import com.bririria.amethyst.commons.ui.note.types.RenderCashuMintQuote
import com.bririria.amethyst.commons.ui.note.types.RenderCashuSpendingHistory
import com.bririria.amethyst.commons.ui.note.types.RenderEncryptionKeyList
import com.bririria.amethyst.commons.ui.note.types.RenderDmRelayList
import com.bririria.amethyst.commons.ui.note.types.RenderEncryptionKeyRequest
import com.bririria.amethyst.commons.ui.note.types.RenderMarmotKeyPackage
import com.bririria.amethyst.commons.ui.note.types.RenderMusicPlaylist
import com.bririria.amethyst.commons.ui.note.types.RenderMusicTrack
import com.bririria.amethyst.commons.ui.note.types.RenderNwcInfo
import com.bririria.amethyst.commons.ui.note.types.kindCardCanPreview
import com.bririria.amethyst.commons.ui.note.types.RenderZapRequest
import com.bririria.quartz.experimental.decoupling.setup.EncryptionKeyListEvent
import com.bririria.quartz.experimental.decentralizedLists.item.AddressableListItemEvent
import com.bririria.quartz.experimental.ratings.EntityRatingEvent
import com.bririria.quartz.openagents.nipCapCapabilities.discovery.CapabilityDiscoveryEvent
import com.bririria.quartz.experimental.music.playlist.MusicPlaylistEvent
import com.bririria.quartz.experimental.music.track.MusicTrackEvent
import com.bririria.quartz.experimental.decoupling.transfer.request.EncryptionKeyRequestEvent
import com.bririria.quartz.marmot.mip00KeyPackages.PublishedKeyPackage
import com.bririria.quartz.nip17Dm.settings.DmRelayListEvent
import com.bririria.quartz.nip47WalletConnect.events.NwcInfoEvent
import com.bririria.quartz.nip57Zaps.ZapRequestEvent
import com.bririria.quartz.nip60Cashu.history.CashuSpendingHistoryEvent
import com.bririria.quartz.nip60Cashu.quote.CashuMintQuoteEvent
import com.bririria.quartz.nipB1Bolt12Zaps.intent.Bolt12ZapIntentEvent
import com.bririria.quartz.nip5aStaticWebsites.siteTagValue
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/** The renderer the note card picks for an event. */
enum class NoteRenderer {
    /** Short text notes (kind 1): the content as it is. */
    Text,

    /** NIP-23 articles: cover, title, summary, reading time. */
    LongForm,

    /** NIP-88 polls: question and answers. */
    Poll,

    /** NIP-43 relay membership list (kind 13534). */
    RelayMembershipList,

    /** NIP-43 member added (kind 8000). */
    RelayAddMember,

    /** NIP-43 member removed (kind 8001). */
    RelayRemoveMember,

    /** NIP-57 zap request (kind 9734). */
    ZapRequest,

    /** BOLT12 zap intent (kind 9737). */
    Bolt12ZapIntent,

    /** NIP-47 wallet service info (kind 13194). */
    NwcInfo,

    /** Marmot MLS key package (kind 443). */
    MarmotKeyPackage,

    /** NIP-60 Cashu mint quote (kind 7374). */
    CashuMintQuote,

    /** NIP-60 Cashu spending history (kind 7376). */
    CashuSpendingHistory,

    /** Encryption-key list (kind 10044). */
    EncryptionKeyList,

    /** Encryption-key request (kind 4454). */
    EncryptionKeyRequest,

    /** NIP-17 DM relay list (kind 10050). */
    DmRelayList,

    /** NIP-53 meeting space, an audio room (kind 30312). */
    MeetingSpace,

    /** Music track (kind 31337). */
    MusicTrack,

    /** Music playlist (kind 30037). */
    MusicPlaylist,

    /** NIP-15 stall (kind 30017). */
    Stall,

    /** NIP-99 classified listing (kind 30402). */
    Classifieds,

    /** A merchant's shipping option (kind 30406). */
    ShippingOption,

    /** NIP-64 chess games (kind 64) and live games' challenges. */
    Chess,
    /** NIP-29 group chat message (kind 9): the group's header above the message. */
    RelayGroupMessage,

    /** DRSS episodes: NIP-23 articles whose `imeta` carries audio, with the listener's place and the player. */
    DrssEpisode,

    /** Decentralized-list items (kind 39999): a Book, a GitHub account, or the item's facts. */
    DListItem,

    /** Entity ratings (kind 31999, chosen here): the rated target's card, the stars and the review. */
    EntityRating,

    /** Agent capabilities (kind 30185, chosen here): path, profile, interface, operations, transports, workers. */
    CapabilityDiscovery,

    /** NIP-5D napplet manifests (kinds 15129 and 35129): the inline stage that runs the napplet in the note. */
    Napplet,

    /** A text note whose `imeta` names a webxdc app ([WebxdcApp.from]): its text, the app's inline stage and "Open in a window". */
    Webxdc,

    /** Any other kind: the unknown-kind card built from the event's digest. */
    Unknown,
}

/** Which renderer shows [event]: by its class, as [com.bririria.quartz.nip01Core.core.EventFactory] builds it from the kind. */
fun rendererFor(event: Event): NoteRenderer =
    when (event) {
        is TextNoteEvent if webxdcAppOf(event) != null -> NoteRenderer.Webxdc
        is TextNoteEvent -> NoteRenderer.Text
        is LongFormContentEvent if event.episodeAudio() != null -> NoteRenderer.DrssEpisode
        is LongFormContentEvent -> NoteRenderer.LongForm
        is PollEvent -> NoteRenderer.Poll
        is RelayMembershipListEvent -> NoteRenderer.RelayMembershipList
        is RelayAddMemberEvent -> NoteRenderer.RelayAddMember
        is RelayRemoveMemberEvent -> NoteRenderer.RelayRemoveMember
        is ZapRequestEvent -> NoteRenderer.ZapRequest
        is Bolt12ZapIntentEvent -> NoteRenderer.Bolt12ZapIntent
        is NwcInfoEvent -> NoteRenderer.NwcInfo
        is PublishedKeyPackage -> NoteRenderer.MarmotKeyPackage
        is CashuMintQuoteEvent -> NoteRenderer.CashuMintQuote
        is CashuSpendingHistoryEvent -> NoteRenderer.CashuSpendingHistory
        is EncryptionKeyListEvent -> NoteRenderer.EncryptionKeyList
        is EncryptionKeyRequestEvent -> NoteRenderer.EncryptionKeyRequest
        is DmRelayListEvent -> NoteRenderer.DmRelayList
        is MeetingSpaceEvent -> NoteRenderer.MeetingSpace
        is MusicTrackEvent -> NoteRenderer.MusicTrack
        is MusicPlaylistEvent -> NoteRenderer.MusicPlaylist
        is StallEvent -> NoteRenderer.Stall
        is ClassifiedsEvent -> NoteRenderer.Classifieds
        is ShippingOptionEvent -> NoteRenderer.ShippingOption
        is ChessGameEvent, is ChessChallengeEvent -> NoteRenderer.Chess
        is ChatEvent -> NoteRenderer.RelayGroupMessage
        is AddressableListItemEvent -> NoteRenderer.DListItem
        is EntityRatingEvent -> NoteRenderer.EntityRating
        is CapabilityDiscoveryEvent -> NoteRenderer.CapabilityDiscovery
        is NappletManifest -> NoteRenderer.Napplet
        else -> NoteRenderer.Unknown
    }

/**
 * The note card: author, time, a hint when an addressable note's relays look stale, the body by
 * kind ([RenderNoteBody]), its replies, reactions and zaps ([ReactionsRow]) and the note's actions.
 * A note the [spamCheck] holds back shows as [HiddenNoteByMe] or [HiddenNote] until the reader asks
 * to see it. A tap opens the note's thread ([routeFor]) unless [onClick] is given.
 */
@Composable
fun NoteCompose(
    baseNote: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
    modifier: Modifier = Modifier,
    makeItShort: Boolean = false,
    quotesLeft: Int = 1,
    onClick: (() -> Unit)? = null,
) {
    // Changes to noteState recompose the card; the body and the spam check use noteState's note
    // rather than baseNote.
    val noteState by observeNote(baseNote, accountViewModel)
    val account = accountViewModel.account
    // The mute list and the follow list are collected only to key the spam check below; spamCheck
    // reads their current values itself.
    val hidden by account.hiddenUsers.flow.collectAsState()
    val follows by account.kind3FollowList.flow.collectAsState()
    // Reports that tag this note's id, watched in the cache on the Default dispatcher, starting
    // from an empty list. Like hidden and follows, this value only serves as a key: a new report
    // reruns spamCheck, which does its own, wider query. remember(baseNote.idHex) keeps one
    // subscription per note across recompositions.
    val reportsOfNote by remember(baseNote.idHex) {
        LocalCache.observeNotes(Filter(kinds = listOf(ReportEvent.KIND), tags = mapOf("e" to listOf(baseNote.idHex)))).flowOn(Dispatchers.Default)
    }.collectAsState(emptyList())
    val note = noteState.note
    // Reset whenever the shown note changes, so revealing one note does not reveal the next note
    // this card slot shows.
    var showAnyway by remember(note.idHex) { mutableStateOf(false) }
    // Recomputed only when one of these four keys changes, not on every recomposition.
    val visibility = remember(noteState, hidden, follows, reportsOfNote) { spamCheck(note, account) }
    // Once the reader asks to see the note, the check is bypassed for as long as the card shows
    // that note.
    if (!showAnyway) {
        // For reported notes the show-anyway button is always offered here (isAcceptable = true).
        // makeItShort doubles as isQuote, so a short card gets the compact layout without reporter
        // pictures.
        when (visibility) {
            NoteVisibility.Shown -> {}
            // Returning the placeholder's Unit ends this composable early, so nothing of the note
            // is composed. The callback sets showAnyway, which recomposes the full card.
            NoteVisibility.HiddenByMe -> return HiddenNoteByMe { showAnyway = true }
            is NoteVisibility.Reported ->
                return HiddenNote(visibility.reports, isAcceptable = true, accountViewModel, { showAnyway = true }, nav, isQuote = makeItShort, quotesLeft = quotesLeft)
        }
    }

    // One colour holder is remembered for the card's lifetime and handed to the body renderers
    // that take it; it starts transparent.
    val backgroundColor = remember { mutableStateOf(Color.Transparent) }
    // A tap runs onClick when one is given; otherwise it navigates to the route routeFor gives for
    // the note, and does nothing when that is null. clickable comes before padding, so the padded
    // area also takes taps.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clickable { onClick?.invoke() ?: routeFor(note, accountViewModel.account)?.let(nav::nav) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        NoteHeader(note, accountViewModel, nav)
        StaleRelayHint(note)
        // Whether kind cards may show previews follows the account's show-images setting for
        // everything composed inside, including the body inside the sensitivity gate.
        CompositionLocalProvider(LocalKindCardCanPreview provides accountViewModel.settings.showImages()) {
            // Only the body sits inside SensitivityWarning; the header, reactions and zaps stay
            // outside it and always show.
            SensitivityWarning(note, accountViewModel) {
                RenderNoteBody(note, makeItShort, quotesLeft, backgroundColor, accountViewModel, nav)
            }
        }
        ReactionsRow(note, showReplyCount = true, addTopPadding = false, null, accountViewModel, nav)
        // On-chain zaps are watched and drawn under the reactions for every shown note, whatever
        // its kind.
        WatchOnchainZapsAndRenderGallery(note, nav, accountViewModel)
    }
}

/** Picture, name and time of the note's author, the community it is posted to, with the actions menu at the end. */
@Composable
private fun NoteHeader(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Items are spaced 8 dp apart. The text column takes the remaining width (weight 1), which
    // pushes the actions menu to the row's end.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        val author = note.author
        // Without a loaded author there is no picture or name; the time, the community and the
        // menu still show.
        if (author != null) {
            // The picture and the name each sit in a hover-card anchor, so hovering either one
            // opens the author's card.
            UserHoverCardAnchor(author, accountViewModel, nav) {
                UserPicture(author.pubkeyHex, 36.dp, accountViewModel = accountViewModel, nav = nav)
            }
        }
        Column(Modifier.weight(1f)) {
            if (author != null) {
                UserHoverCardAnchor(author, accountViewModel, nav) {
                    // The name has its own clickable inside the card's, so a tap on the name goes
                    // to the author's route instead of the note's thread.
                    NoteUsernameDisplay(note, Modifier.clickable { nav.nav(routeFor(author)) }, accountViewModel = accountViewModel)
                }
            }
            TimeAgo(note)
            DisplayFollowingCommunityInPost(note, accountViewModel, nav)
        }
        NoteActionsMenu(note, accountViewModel, nav)
    }
}

/** A napplet manifest's stage: its coordinate (`<author>:<d>`), title and `icon` tag (a tag name chosen here). */
@Composable
private fun RenderNappletManifest(event: Event) {
    // The cast holds because rendererFor picks the Napplet renderer only for a NappletManifest.
    val manifest = event as NappletManifest
    // A manifest that is not a NamedNappletEvent has an empty identifier, so its coordinate ends
    // with the colon.
    val identifier = (event as? NamedNappletEvent)?.identifier().orEmpty()
    // A blank title falls back to the identifier, then to "Napplet"; the icon is the value of the
    // manifest's icon tag, if it has one.
    InlineNappletStage(manifest, "${event.pubKey}:$identifier", manifest.title().ifBlank { identifier.ifBlank { "Napplet" } }, event.tags.siteTagValue("icon"))
}

/** The webxdc app that the first of [event]'s `imeta` tags naming one gives. */
private fun webxdcAppOf(event: Event): WebxdcApp? = event.imetas().firstNotNullOfOrNull { imeta -> WebxdcApp.from(imeta.url) { imeta.properties[it]?.firstOrNull() } }

/** A webxdc post: its text, the app's stage (keyed as the host keys its instance) running it inline, and "Open in a window". */
@Composable
private fun RenderWebxdc(
    note: Note,
    event: Event,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // rendererFor already required an app, so this return only guards a direct call. webxdcAppOf
    // is evaluated again here rather than passed in.
    val app = webxdcAppOf(event) ?: return
    // The runner comes from the composition. When none is provided, the stage is told the app
    // failed and no window button appears.
    val runner = LocalWebxdcRunner.current
    KindCardText(note, event.content, backgroundColor, accountViewModel, nav, quotesLeft)
    // The stage key combines the author and the event id. The slot lambda draws the runner's
    // surface; without a runner it reports FAILED, once per instance id because the effect is
    // keyed on it.
    InlineNappletStage(app.stageKey(event.pubKey, event.id), app.title ?: "webxdc", app.image) { instanceId, onStatus, modifier ->
        if (runner != null) runner.surface(app, event.id, event.pubKey, instanceId, onStatus, modifier) else LaunchedEffect(instanceId) { onStatus(InlineNappletStatus.FAILED) }
    }
    // open gets the same app, event id and author as the inline surface.
    if (runner != null) TextButton(onClick = { runner.open(app, event.id, event.pubKey) }) { Text("Open in a window") }
}

/** The body of [note], by the renderer its event's kind picks ([rendererFor]); nothing until the event loads. */
@Composable
fun RenderNoteBody(
    note: Note,
    makeItShort: Boolean,
    quotesLeft: Int,
    backgroundColor: MutableState<Color>,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // With no event loaded the body is empty; the header and the rest of the card still render.
    val event = note.event ?: return
    // Each cast below relies on rendererFor returning that renderer only for the matching event
    // class, so changing a mapping there means changing the cast here too.
    when (rendererFor(event)) {
        // Text gets both makeItShort and quotesLeft, while the long-form and relay-member cards
        // get neither.
        NoteRenderer.Text -> KindCardText(note, event.content, backgroundColor, accountViewModel, nav, quotesLeft, makeItShort)
        NoteRenderer.LongForm -> RenderLongFormContent(note, accountViewModel, nav)
        // rendererFor chose DrssEpisode only when episodeAudio() is non-null, so the
        // LongFormContentEvent cast holds.
        NoteRenderer.DrssEpisode -> DrssEpisode(note, event as LongFormContentEvent, accountViewModel, nav)
        NoteRenderer.Poll -> RenderPoll(note, makeItShort, quotesLeft, backgroundColor, accountViewModel, nav)
        NoteRenderer.RelayMembershipList -> RelayMembershipListCard(event as RelayMembershipListEvent)
        NoteRenderer.RelayAddMember -> RelayAddMemberCard(event as RelayAddMemberEvent)
        NoteRenderer.RelayRemoveMember -> RelayRemoveMemberCard(event as RelayRemoveMemberEvent)
        NoteRenderer.ZapRequest -> RenderZapRequest(note, quotesLeft, backgroundColor, accountViewModel, nav)
        NoteRenderer.Bolt12ZapIntent -> RenderBolt12ZapIntent(note, quotesLeft, backgroundColor, accountViewModel, nav)
        NoteRenderer.NwcInfo -> RenderNwcInfo(note)
        NoteRenderer.MarmotKeyPackage -> RenderMarmotKeyPackage(note)
        NoteRenderer.CashuMintQuote -> RenderCashuMintQuote(note)
        NoteRenderer.CashuSpendingHistory -> RenderCashuSpendingHistory(note, accountViewModel, nav)
        NoteRenderer.EncryptionKeyList -> RenderEncryptionKeyList(note)
        NoteRenderer.EncryptionKeyRequest -> RenderEncryptionKeyRequest(note)
        NoteRenderer.DmRelayList -> RenderDmRelayList(note)
        NoteRenderer.MeetingSpace -> MeetingSpaceCard(note, accountViewModel)
        // Music, relay-group and rating cards take kindCardCanPreview() as their preview flag; the
        // other renderers get none.
        NoteRenderer.MusicTrack -> RenderMusicTrack(note, makeItShort, kindCardCanPreview(), backgroundColor, accountViewModel, nav)
        NoteRenderer.MusicPlaylist -> RenderMusicPlaylist(note, makeItShort, kindCardCanPreview(), backgroundColor, accountViewModel, nav)
        NoteRenderer.Stall -> RenderStall(note, makeItShort, accountViewModel, nav)
        NoteRenderer.Classifieds -> RenderClassifieds(note, makeItShort, accountViewModel, nav)
        NoteRenderer.ShippingOption -> RenderShippingOption(note, accountViewModel)
        // The raw event goes to ChessNoteCard, which receives both games and challenges.
        NoteRenderer.Chess -> ChessNoteCard(event, accountViewModel)
        NoteRenderer.RelayGroupMessage -> RenderRelayGroupMessage(note, makeItShort, kindCardCanPreview(), quotesLeft, backgroundColor, accountViewModel, nav)
        NoteRenderer.DListItem -> RenderDListItem(note, accountViewModel, nav)
        NoteRenderer.CapabilityDiscovery -> RenderCapabilityDiscovery(note, accountViewModel, nav)
        NoteRenderer.EntityRating -> RenderEntityRating(note, makeItShort, kindCardCanPreview(), quotesLeft, backgroundColor, accountViewModel, nav)
        NoteRenderer.Napplet -> RenderNappletManifest(event)
        NoteRenderer.Webxdc -> RenderWebxdc(note, event, quotesLeft, backgroundColor, accountViewModel, nav)
        // Unknown kinds get the same short, quote and colour arguments as polls.
        NoteRenderer.Unknown -> RenderUnknownKind(note, makeItShort, quotesLeft, backgroundColor, accountViewModel, nav)
    }
}

/** Reports [note] as spam, through the account. */
fun reportNote(
    accountViewModel: AccountViewModel,
    note: Note,
) = accountViewModel.launchSigner { accountViewModel.account.report(note, ReportType.SPAM) }

/** Reports [note] as spam, then puts its author on the account's mute list. */
fun reportAndMuteAuthor(
    accountViewModel: AccountViewModel,
    note: Note,
) = accountViewModel.launchSigner {
    // The author is the loaded profile's pubkey, else the event's; with neither, nothing is
    // reported or muted.
    val author = note.author?.pubkeyHex ?: note.event?.pubKey ?: return@launchSigner
    // The report runs first and the mute after it in the same coroutine, so a report that throws
    // leaves the author unmuted.
    accountViewModel.account.report(note, ReportType.SPAM)
    accountViewModel.account.hideUser(author)
}

/** The note's actions: copy its text or id, open its author, edit the user's own audio room, report, report and mute. */
@Composable
fun NoteActionsMenu(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Menu visibility is local to this card, and every item below closes the menu before acting.
    var open by remember { mutableStateOf(false) }
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // Ownership compares the author's pubkey, or the event's, with the account's. When neither is
    // known the note counts as someone else's, but the report items below also need a loaded
    // event.
    val isMine = (note.author?.pubkeyHex ?: note.event?.pubKey) == accountViewModel.account.pubKey
    // The room being edited: while it is non-null the edit sheet is composed, and the sheet's
    // dismiss callback clears it.
    var editingRoom by remember { mutableStateOf<MeetingSpaceEvent?>(null) }
    editingRoom?.let { EditNestSheet(accountViewModel, it) { editingRoom = null } }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(32.dp)) {
            Icon(MaterialSymbols.MoreVert, contentDescription = stringRes(Res.string.more_options), modifier = Modifier.size(18.dp))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Copying text needs the loaded event's content, so this item is hidden until the
            // event arrives.
            note.event?.let { event ->
                DropdownMenuItem(text = { Text(stringRes(Res.string.note_copy_text)) }, onClick = {
                    open = false
                    scope.launch { clipboard.setText(event.content) }
                })
            }
            // Always offered, since the nostr URI comes from the note itself. Clipboard writes are
            // suspend calls, so they run in the composition's scope, which is cancelled if the
            // card leaves.
            DropdownMenuItem(text = { Text(stringRes(Res.string.note_copy_id)) }, onClick = {
                open = false
                scope.launch { clipboard.setText(note.toNostrUri()) }
            })
            val author = note.author?.pubkeyHex ?: note.event?.pubKey
            if (author != null) {
                // Opens the profile route for the hex pubkey found above.
                DropdownMenuItem(text = { Text(stringRes(Res.string.note_open_profile)) }, onClick = {
                    open = false
                    nav.nav(Route.Profile(author))
                })
            }
            val room = note.event as? MeetingSpaceEvent
            // Editing is offered only for the account's own audio rooms. The item stores the
            // event, and the sheet appears on the next recomposition.
            if (isMine && room != null) {
                DropdownMenuItem(text = { Text(stringRes(Res.string.nest_edit_title)) }, onClick = {
                    open = false
                    editingRoom = room
                })
            }
            // Reporting is offered only for other people's notes whose event has loaded.
            if (!isMine && note.event != null) {
                DropdownMenuItem(text = { Text(stringRes(Res.string.note_report_spam)) }, onClick = {
                    open = false
                    reportNote(accountViewModel, note)
                })
                // The combined action is drawn semibold in the error colour to set it apart from a
                // plain report.
                DropdownMenuItem(text = { Text(stringRes(Res.string.note_report_and_mute), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error) }, onClick = {
                    open = false
                    reportAndMuteAuthor(accountViewModel, note)
                })
            }
        }
    }
}
