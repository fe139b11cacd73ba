/*
 * Maps a kind number to the class that represents it, so every event built from its fields,
 * including every event parsed by JsonMapper, arrives typed. The single `when` in create compares
 * the kind against each class's KIND from top to bottom. For a few kinds, a tag check also decides
 * the class. A kind that matches nothing falls to the addressable range test and finally to plain
 * Event. No state is kept: each call only allocates the chosen object.
 */
package com.bririria.quartz.nip01Core.core

import com.bririria.quartz.nip30CustomEmojis.EmojiPackEvent
import com.bririria.quartz.nip30CustomEmojis.EmojiPackSelectionEvent
import com.bririria.quartz.nip37Drafts.DraftWrapEvent
import com.bririria.quartz.nip51Lists.articleCurationSet.ArticleCurationSetEvent
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkListEvent
import com.bririria.quartz.nip51Lists.bookmarkSet.BookmarkSetEvent
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.interestSet.InterestSetEvent
import com.bririria.quartz.nip51Lists.starterPack.StarterPackEvent
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent
import com.bririria.quartz.nip51Lists.simpleGroupList.SimpleGroupListEvent
import com.bririria.quartz.nipC7Chats.ChatEvent
import com.bririria.quartz.buzz.notifications.MemberAddedNotificationEvent
import com.bririria.quartz.buzz.notifications.MemberRemovedNotificationEvent
import com.bririria.quartz.buzz.apPersonas.PersonaEvent
import com.bririria.quartz.drss.listenProgress.DrssListenProgressAppDataEvent
import com.bririria.quartz.drss.listenProgress.DrssListenProgressEvent
import com.bririria.quartz.drss.provenance.DrssProvenanceEvent
import com.bririria.quartz.drss.provenance.DrssProvenanceFolderEvent
import com.bririria.quartz.drss.provenance.UnrecognizedKind30104Event
import com.bririria.quartz.drss.clips.DrssClip
import com.bririria.quartz.drss.eventList.DrssEventListEvent
import com.bririria.quartz.drss.feedList.DrssFeedListEvent
import com.bririria.quartz.drss.listFolder.DrssListFolderEvent
import com.bririria.quartz.drss.readWriteLists.DrssReadWriteListsEvent
import com.bririria.quartz.drss.show.DrssShowEvent
import com.bririria.quartz.podcasts.PodcastEpisode
import com.bririria.quartz.drss.provenance.UnrecognizedKind31985Event
import com.bririria.quartz.experimental.decentralizedLists.item.AddressableListItemEvent
import com.bririria.quartz.experimental.decoupling.setup.EncryptionKeyListEvent
import com.bririria.quartz.experimental.decoupling.transfer.request.EncryptionKeyRequestEvent
import com.bririria.quartz.experimental.music.playlist.MusicPlaylistEvent
import com.bririria.quartz.experimental.music.track.MusicTrackEvent
import com.bririria.quartz.marmot.mip00KeyPackages.LegacyKeyPackageEvent
import com.bririria.quartz.nip17Dm.settings.DmRelayListEvent
import com.bririria.quartz.nipB1Bolt12Zaps.intent.Bolt12ZapIntentEvent
import com.bririria.quartz.experimental.publications.PublicationIndexEvent
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip02FollowList.ContactListEvent
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import com.bririria.quartz.nip10Notes.TextNoteEvent
import com.bririria.quartz.nip15Marketplace.stall.StallEvent
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.nip25Reactions.ReactionEvent
import com.bririria.quartz.nip43RelayMembers.addMember.RelayAddMemberEvent
import com.bririria.quartz.nip43RelayMembers.list.RelayMembershipListEvent
import com.bririria.quartz.nip43RelayMembers.removeMember.RelayRemoveMemberEvent
import com.bririria.quartz.nip46RemoteSigner.NostrConnectEvent
import com.bririria.quartz.nip47WalletConnect.events.NwcInfoEvent
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent
import com.bririria.quartz.nip51Lists.muteList.MuteListEvent
import com.bririria.quartz.nip52Calendar.CalendarDateSlotEvent
import com.bririria.quartz.nip52Calendar.CalendarTimeSlotEvent
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent
import com.bririria.quartz.nip52Calendar.rsvp.CalendarRSVPEvent
import com.bririria.quartz.nip56Reports.ReportEvent
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.quartz.nip57Zaps.ZapRequestEvent
import com.bririria.quartz.nip60Cashu.history.CashuSpendingHistoryEvent
import com.bririria.quartz.nip60Cashu.quote.CashuMintQuoteEvent
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent
import com.bririria.quartz.nip64Chess.ChessAbandonmentClaimEvent
import com.bririria.quartz.nip17Dm.messages.ChatMessageEvent
import com.bririria.quartz.nip59Giftwrap.seals.SealedRumorEvent
import com.bririria.quartz.nip59Giftwrap.wraps.GiftWrapEvent
import com.bririria.quartz.experimental.geohashChat.GeohashChatEvent
import com.bririria.quartz.nip64Chess.ChessAcceptEvent
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessDrawAcceptEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import com.bririria.quartz.nip64Chess.ChessMoveEvent
import com.bririria.quartz.nip64Chess.ChessResignEvent
import com.bririria.quartz.nip66RelayMonitor.discovery.RelayDiscoveryEvent
import com.bririria.quartz.nip72ModCommunities.definition.CommunityDefinitionEvent
import com.bririria.quartz.nip88Polls.poll.PollEvent
import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent
import com.bririria.quartz.nip99Classifieds.collection.ProductCollectionEvent
import com.bririria.quartz.nip99Classifieds.shipping.ShippingOptionEvent
import com.bririria.quartz.openagents.nipExtExtensions.listing.ExtensionListingEvent
import com.bririria.quartz.openagents.nipExtExtensions.release.ExtensionReleaseEvent
import com.bririria.quartz.nipB7Blossom.BlossomAuthorizationEvent
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent
import com.bririria.quartz.nip34Git.repository.GitRepositoryEvent
import com.bririria.quartz.nipCCGeocaching.listing.GeocacheListingEvent

/**
 * Builds the event class of each kind from its fields, so a parsed or signed event comes back as
 * the type its kind has in this program. Kinds without a class of their own stay plain [Event]s,
 * or [BaseAddressableEvent]s in the addressable range; a kind shared by several shapes is told
 * apart by its tags.
 */
object EventFactory {
    /**
     * The range is inclusive, so 30000 and 39999 both count as addressable while 40000 does not.
     * It is only consulted after every named KIND has failed to match.
     */
    private val ADDRESSABLE_KINDS = 30000..39999

    /**
     * Builds the object from the given fields as they are: it does not recompute the id or check
     * sig, so a corrupted event still comes back typed, and callers that need that check use
     * Event.verify. Branches are tried in order and the first KIND equal to kind wins, so a class
     * listed later with a KIND already used above would never be built.
     */
    fun create(
        id: HexKey,
        pubKey: HexKey,
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
        sig: HexKey,
    ): Event =
        when (kind) {
            // The per-kind constructors take no kind argument, because the branch has already
            // matched kind to that class's KIND.
            MetadataEvent.KIND -> MetadataEvent(id, pubKey, createdAt, tags, content, sig)
            TextNoteEvent.KIND -> TextNoteEvent(id, pubKey, createdAt, tags, content, sig)
            ContactListEvent.KIND -> ContactListEvent(id, pubKey, createdAt, tags, content, sig)
            MuteListEvent.KIND -> MuteListEvent(id, pubKey, createdAt, tags, content, sig)
            ReactionEvent.KIND -> ReactionEvent(id, pubKey, createdAt, tags, content, sig)
            ReportEvent.KIND -> ReportEvent(id, pubKey, createdAt, tags, content, sig)
            AdvertisedRelayListEvent.KIND -> AdvertisedRelayListEvent(id, pubKey, createdAt, tags, content, sig)
            NostrConnectEvent.KIND -> NostrConnectEvent(id, pubKey, createdAt, tags, content, sig)
            DeletionRequestEvent.KIND -> DeletionRequestEvent(id, pubKey, createdAt, tags, content, sig)
            // Named by full package path instead of an import; it is matched like any other
            // branch, by KIND alone.
            com.bririria.quartz.concord.cord03Channels.ConcordChatEditEvent.KIND -> com.bririria.quartz.concord.cord03Channels.ConcordChatEditEvent(id, pubKey, createdAt, tags, content, sig)
            LongFormContentEvent.KIND -> LongFormContentEvent(id, pubKey, createdAt, tags, content, sig)
            ExtensionReleaseEvent.KIND -> ExtensionReleaseEvent(id, pubKey, createdAt, tags, content, sig)
            // This kind is read by tag shape as well: the dedicated class is built only when
            // isListenProgress accepts the tags.
            DrssListenProgressEvent.KIND ->
                if (DrssListenProgressEvent.isListenProgress(tags)) {
                    DrssListenProgressEvent(id, pubKey, createdAt, tags, content, sig)
                } else {
                    // Rejected tags keep the event as a BaseAddressableEvent with its original
                    // kind. It still has an address, but code that looks for
                    // DrssListenProgressEvent will not see it.
                    BaseAddressableEvent(id, pubKey, createdAt, kind, tags, content, sig)
                }
            // Same split as the branch above, with its own tag test; a mismatch again falls back
            // to BaseAddressableEvent rather than reaching the range check at the end. To split
            // another kind by shape, follow this pattern: a static test on the tags chooses the
            // class, and a fallback covers everything else.
            DrssListenProgressAppDataEvent.KIND ->
                if (DrssListenProgressAppDataEvent.isListenProgress(tags)) {
                    DrssListenProgressAppDataEvent(id, pubKey, createdAt, tags, content, sig)
                } else {
                    BaseAddressableEvent(id, pubKey, createdAt, kind, tags, content, sig)
                }
            // Here a failed tag test does not fall back to a generic class but to a dedicated one,
            // so events of this kind that lack the expected tags stay identifiable as a separate
            // type.
            DrssProvenanceFolderEvent.KIND ->
                if (DrssProvenanceFolderEvent.isProvenanceFolder(tags)) {
                    DrssProvenanceFolderEvent(id, pubKey, createdAt, tags, content, sig)
                } else {
                    UnrecognizedKind30104Event(id, pubKey, createdAt, tags, content, sig)
                }
            // Same pattern as the preceding branch: either isProvenance accepts the tags or the
            // event becomes UnrecognizedKind31985Event.
            DrssProvenanceEvent.KIND ->
                if (DrssProvenanceEvent.isProvenance(tags)) {
                    DrssProvenanceEvent(id, pubKey, createdAt, tags, content, sig)
                } else {
                    UnrecognizedKind31985Event(id, pubKey, createdAt, tags, content, sig)
                }
            // Apart from the four kinds above, every branch matches on KIND alone. Tags and
            // content are not inspected, so an event whose kind matches gets the class even if its
            // tags lack what that class reads.
            DrssFeedListEvent.KIND -> DrssFeedListEvent(id, pubKey, createdAt, tags, content, sig)
            DrssListFolderEvent.KIND -> DrssListFolderEvent(id, pubKey, createdAt, tags, content, sig)
            DrssEventListEvent.KIND -> DrssEventListEvent(id, pubKey, createdAt, tags, content, sig)
            DrssReadWriteListsEvent.KIND -> DrssReadWriteListsEvent(id, pubKey, createdAt, tags, content, sig)
            DrssShowEvent.KIND -> DrssShowEvent(id, pubKey, createdAt, tags, content, sig)
            DrssClip.KIND -> DrssClip(id, pubKey, createdAt, tags, content, sig)
            // PodcastEpisode comes from its own package. Its place in the list only matters if
            // another branch shares its KIND.
            PodcastEpisode.KIND -> PodcastEpisode(id, pubKey, createdAt, tags, content, sig)
            PersonaEvent.KIND -> PersonaEvent(id, pubKey, createdAt, tags, content, sig)
            ExtensionListingEvent.KIND -> ExtensionListingEvent(id, pubKey, createdAt, tags, content, sig)
            // Every branch passes the same six fields in the same order (id, pubKey, createdAt,
            // tags, content, sig). Adding a kind means adding one line of this form above the
            // range check at the end.
            AddressableListItemEvent.KIND -> AddressableListItemEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.experimental.ratings.EntityRatingEvent.KIND -> com.bririria.quartz.experimental.ratings.EntityRatingEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.openagents.nipCapCapabilities.discovery.CapabilityDiscoveryEvent.KIND -> com.bririria.quartz.openagents.nipCapCapabilities.discovery.CapabilityDiscoveryEvent(id, pubKey, createdAt, tags, content, sig)
            PublicationIndexEvent.KIND -> PublicationIndexEvent(id, pubKey, createdAt, tags, content, sig)
            RelayMembershipListEvent.KIND -> RelayMembershipListEvent(id, pubKey, createdAt, tags, content, sig)
            RelayAddMemberEvent.KIND -> RelayAddMemberEvent(id, pubKey, createdAt, tags, content, sig)
            RelayRemoveMemberEvent.KIND -> RelayRemoveMemberEvent(id, pubKey, createdAt, tags, content, sig)
            ZapRequestEvent.KIND -> ZapRequestEvent(id, pubKey, createdAt, tags, content, sig)
            ZapReceiptEvent.KIND -> ZapReceiptEvent(id, pubKey, createdAt, tags, content, sig)
            NwcInfoEvent.KIND -> NwcInfoEvent(id, pubKey, createdAt, tags, content, sig)
            CashuMintQuoteEvent.KIND -> CashuMintQuoteEvent(id, pubKey, createdAt, tags, content, sig)
            CashuSpendingHistoryEvent.KIND -> CashuSpendingHistoryEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent.KIND -> com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent.KIND -> com.bririria.quartz.nip87Ecash.recommendation.MintRecommendationEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent.KIND -> com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip61Nutzaps.NutzapEvent.KIND -> com.bririria.quartz.nip61Nutzaps.NutzapEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent.KIND -> com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent(id, pubKey, createdAt, tags, content, sig)
            CommunityDefinitionEvent.KIND -> CommunityDefinitionEvent(id, pubKey, createdAt, tags, content, sig)
            RelayDiscoveryEvent.KIND -> RelayDiscoveryEvent(id, pubKey, createdAt, tags, content, sig)
            PollEvent.KIND -> PollEvent(id, pubKey, createdAt, tags, content, sig)
            Bolt12ZapIntentEvent.KIND -> Bolt12ZapIntentEvent(id, pubKey, createdAt, tags, content, sig)
            // Key package events are matched by KIND like the rest; whether tags such as the
            // ciphersuite or the relays are present is not checked here.
            LegacyKeyPackageEvent.KIND -> LegacyKeyPackageEvent(id, pubKey, createdAt, tags, content, sig)
            EncryptionKeyListEvent.KIND -> EncryptionKeyListEvent(id, pubKey, createdAt, tags, content, sig)
            EncryptionKeyRequestEvent.KIND -> EncryptionKeyRequestEvent(id, pubKey, createdAt, tags, content, sig)
            DmRelayListEvent.KIND -> DmRelayListEvent(id, pubKey, createdAt, tags, content, sig)
            MeetingSpaceEvent.KIND -> MeetingSpaceEvent(id, pubKey, createdAt, tags, content, sig)
            MusicTrackEvent.KIND -> MusicTrackEvent(id, pubKey, createdAt, tags, content, sig)
            MusicPlaylistEvent.KIND -> MusicPlaylistEvent(id, pubKey, createdAt, tags, content, sig)
            StallEvent.KIND -> StallEvent(id, pubKey, createdAt, tags, content, sig)
            ClassifiedsEvent.KIND -> ClassifiedsEvent(id, pubKey, createdAt, tags, content, sig)
            ProductCollectionEvent.KIND -> ProductCollectionEvent(id, pubKey, createdAt, tags, content, sig)
            ShippingOptionEvent.KIND -> ShippingOptionEvent(id, pubKey, createdAt, tags, content, sig)
            BlossomServersEvent.KIND -> BlossomServersEvent(id, pubKey, createdAt, tags, content, sig)
            BlossomAuthorizationEvent.KIND -> BlossomAuthorizationEvent(id, pubKey, createdAt, tags, content, sig)
            CalendarDateSlotEvent.KIND -> CalendarDateSlotEvent(id, pubKey, createdAt, tags, content, sig)
            CalendarTimeSlotEvent.KIND -> CalendarTimeSlotEvent(id, pubKey, createdAt, tags, content, sig)
            CalendarCollectionEvent.KIND -> CalendarCollectionEvent(id, pubKey, createdAt, tags, content, sig)
            CalendarRSVPEvent.KIND -> CalendarRSVPEvent(id, pubKey, createdAt, tags, content, sig)
            ChessGameEvent.KIND -> ChessGameEvent(id, pubKey, createdAt, tags, content, sig)
            ChessChallengeEvent.KIND -> ChessChallengeEvent(id, pubKey, createdAt, tags, content, sig)
            ChessAcceptEvent.KIND -> ChessAcceptEvent(id, pubKey, createdAt, tags, content, sig)
            ChessMoveEvent.KIND -> ChessMoveEvent(id, pubKey, createdAt, tags, content, sig)
            ChessDrawAcceptEvent.KIND -> ChessDrawAcceptEvent(id, pubKey, createdAt, tags, content, sig)
            ChessResignEvent.KIND -> ChessResignEvent(id, pubKey, createdAt, tags, content, sig)
            ChessAbandonmentClaimEvent.KIND -> ChessAbandonmentClaimEvent(id, pubKey, createdAt, tags, content, sig)
            // A new class for a kind in the addressable range must be listed in this `when`. If it
            // is not, its events quietly become BaseAddressableEvent through the range check, with
            // no error.
            BookmarkListEvent.KIND -> BookmarkListEvent(id, pubKey, createdAt, tags, content, sig)
            BookmarkSetEvent.KIND -> BookmarkSetEvent(id, pubKey, createdAt, tags, content, sig)
            FollowSetEvent.KIND -> FollowSetEvent(id, pubKey, createdAt, tags, content, sig)
            StarterPackEvent.KIND -> StarterPackEvent(id, pubKey, createdAt, tags, content, sig)
            ArticleCurationSetEvent.KIND -> ArticleCurationSetEvent(id, pubKey, createdAt, tags, content, sig)
            InterestSetEvent.KIND -> InterestSetEvent(id, pubKey, createdAt, tags, content, sig)
            // A draft wrap is typed here by KIND only. Whatever it wraps stays inside its content
            // string and is not parsed by create.
            DraftWrapEvent.KIND -> DraftWrapEvent(id, pubKey, createdAt, tags, content, sig)
            EmojiPackEvent.KIND -> EmojiPackEvent(id, pubKey, createdAt, tags, content, sig)
            EmojiPackSelectionEvent.KIND -> EmojiPackSelectionEvent(id, pubKey, createdAt, tags, content, sig)
            GroupMetadataEvent.KIND -> GroupMetadataEvent(id, pubKey, createdAt, tags, content, sig)
            SimpleGroupListEvent.KIND -> SimpleGroupListEvent(id, pubKey, createdAt, tags, content, sig)
            ChatEvent.KIND -> ChatEvent(id, pubKey, createdAt, tags, content, sig)
            MemberAddedNotificationEvent.KIND -> MemberAddedNotificationEvent(id, pubKey, createdAt, tags, content, sig)
            MemberRemovedNotificationEvent.KIND -> MemberRemovedNotificationEvent(id, pubKey, createdAt, tags, content, sig)
            ChatMessageEvent.KIND -> ChatMessageEvent(id, pubKey, createdAt, tags, content, sig)
            // Seals and gift wraps carry another event inside their content. create keeps that
            // content as an opaque string and does not parse it, so the inner event gets a class
            // only when something parses it separately.
            SealedRumorEvent.KIND -> SealedRumorEvent(id, pubKey, createdAt, tags, content, sig)
            GiftWrapEvent.KIND -> GiftWrapEvent(id, pubKey, createdAt, tags, content, sig)
            GeohashChatEvent.KIND -> GeohashChatEvent(id, pubKey, createdAt, tags, content, sig)
            GitRepositoryEvent.KIND -> GitRepositoryEvent(id, pubKey, createdAt, tags, content, sig)
            GeocacheListingEvent.KIND -> GeocacheListingEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip5aStaticWebsites.RootSiteEvent.KIND -> com.bririria.quartz.nip5aStaticWebsites.RootSiteEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip5aStaticWebsites.NamedSiteEvent.KIND -> com.bririria.quartz.nip5aStaticWebsites.NamedSiteEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip5dNapplets.RootNappletEvent.KIND -> com.bririria.quartz.nip5dNapplets.RootNappletEvent(id, pubKey, createdAt, tags, content, sig)
            com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent.KIND -> com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent(id, pubKey, createdAt, tags, content, sig)
            // This is the last named branch. After it, a kind such as 35000, if no branch above
            // names it, still gets an address through BaseAddressableEvent. A kind outside the
            // range with no branch, such as 40000, becomes a plain Event with no address().
            com.bririria.quartz.nip5dNapplets.snapshot.NappletSnapshotEvent.KIND -> com.bririria.quartz.nip5dNapplets.snapshot.NappletSnapshotEvent(id, pubKey, createdAt, tags, content, sig)
            in ADDRESSABLE_KINDS -> BaseAddressableEvent(id, pubKey, createdAt, kind, tags, content, sig)
            else -> Event(id, pubKey, createdAt, kind, tags, content, sig)
        }
}
