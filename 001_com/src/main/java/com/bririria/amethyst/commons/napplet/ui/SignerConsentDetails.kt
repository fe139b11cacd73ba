/*
 * Turns an event a napplet asks the user to sign into short localized consent text. Each of the
 * list, relay, deletion, report and profile functions first checks the event kind and returns null
 * for kinds it does not handle. Otherwise it compares the proposed tags or content with the
 * account's current state, or with LocalCache, and returns a ListChange that pairs a summary with
 * a red-flag boolean. Private helpers normalize relay URLs and shorten sets of pubkeys or URLs to
 * two names plus a count of the rest. signRequestSummary labels auth and profile kinds from the
 * tags alone. Resource strings load through suspend calls, so every public function must run
 * inside a coroutine.
 */
package com.bririria.amethyst.commons.napplet.ui

import com.bririria.amethyst.commons.connectedApps.consent.ProfileField
import com.bririria.amethyst.commons.connectedApps.consent.counterpartyLabel
import com.bririria.amethyst.commons.connectedApps.consent.profileFieldChanges
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.consent_delete_about
import com.bririria.amethyst.commons.resources.consent_delete_count
import com.bririria.amethyst.commons.resources.consent_delete_events
import com.bririria.amethyst.commons.resources.consent_delete_nothing
import com.bririria.amethyst.commons.resources.consent_list_adds
import com.bririria.amethyst.commons.resources.consent_list_keeps
import com.bririria.amethyst.commons.resources.consent_list_names_more
import com.bririria.amethyst.commons.resources.consent_list_no_change
import com.bririria.amethyst.commons.resources.consent_list_removes
import com.bririria.amethyst.commons.resources.consent_list_unknown
import com.bririria.amethyst.commons.resources.consent_list_wipe
import com.bririria.amethyst.commons.resources.consent_profile_changes
import com.bririria.amethyst.commons.resources.consent_profile_field_about
import com.bririria.amethyst.commons.resources.consent_profile_field_banner
import com.bririria.amethyst.commons.resources.consent_profile_field_display_name
import com.bririria.amethyst.commons.resources.consent_profile_field_lightning
import com.bririria.amethyst.commons.resources.consent_profile_field_name
import com.bririria.amethyst.commons.resources.consent_profile_field_nip05
import com.bririria.amethyst.commons.resources.consent_profile_field_picture
import com.bririria.amethyst.commons.resources.consent_profile_field_website
import com.bririria.amethyst.commons.resources.consent_profile_no_change
import com.bririria.amethyst.commons.resources.consent_profile_removes
import com.bririria.amethyst.commons.resources.consent_profile_removes_other
import com.bririria.amethyst.commons.resources.consent_profile_unknown
import com.bririria.amethyst.commons.resources.consent_relays_no_change
import com.bririria.amethyst.commons.resources.consent_relays_wipe
import com.bririria.amethyst.commons.resources.consent_report_content
import com.bririria.amethyst.commons.resources.consent_report_person
import com.bririria.amethyst.commons.resources.consent_report_person_reason
import com.bririria.amethyst.commons.resources.napplet_op_app_login
import com.bririria.amethyst.commons.resources.napplet_op_blossom
import com.bririria.amethyst.commons.resources.napplet_op_blossom_delete
import com.bririria.amethyst.commons.resources.napplet_op_blossom_get
import com.bririria.amethyst.commons.resources.napplet_op_blossom_list
import com.bririria.amethyst.commons.resources.napplet_op_blossom_upload
import com.bririria.amethyst.commons.resources.napplet_op_http_auth
import com.bririria.amethyst.commons.resources.napplet_op_http_auth_unknown
import com.bririria.amethyst.commons.resources.napplet_op_relay_login_to
import com.bririria.amethyst.commons.resources.napplet_op_update_profile
import com.bririria.amethyst.commons.ui.loadPluralStringRes
import com.bririria.amethyst.commons.ui.loadStringRes
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.kindNameFor
import com.bririria.quartz.nip01Core.tags.people.taggedUserIds
import org.jetbrains.compose.resources.StringResource

/**
 * The concrete-difference summary of signing [tags] as a kind-3 follow list or kind-10000 mute
 * list for [account], vs its current list. Returns null for other kinds.
 */
public suspend fun listChange(
    account: Account?,
    kind: Int,
    tags: Array<Array<String>>,
): ListChange? {
    // A null account gives the same null as an unsupported kind, so a caller cannot tell the two
    // cases apart.
    if (account == null) return null
    val prior: Set<String>? =
        when (kind) {
            3 ->
                account.kind3FollowList.followListEvent
                    ?.tags
                    ?.taggedUserIds()
                    ?.toSet()
            10000 ->
                account.muteList.muteList
                    ?.tags
                    ?.taggedUserIds()
                    ?.toSet()
            else -> return null
        }
    // The account's current list isn't loaded locally, so no add/keep/remove diff is possible --
    // say so plainly rather than present a bogus delta.
    if (prior == null) return ListChange(loadStringRes(Res.string.consent_list_unknown), removesRedFlag = true)
    val before: Set<String> = prior
    // Both sides are sets, so reordered or duplicated tags never count as a change. For example,
    // before {A,B,C} and after {B,C,D} give added {D}, removed {A} and kept 2.
    val after = tags.taggedUserIds().toSet()
    val added = after - before
    val removed = before - after
    val kept = before.intersect(after).size
    // This wipe check runs before the no-change check. An empty list replaced by an empty list is
    // not a wipe, because before is empty, so it falls through to no change.
    if (after.isEmpty() && before.isNotEmpty()) {
        return ListChange(
            loadPluralStringRes(Res.plurals.consent_list_wipe, before.size, before.size),
            removesRedFlag = true,
        )
    }
    if (added.isEmpty() && removed.isEmpty()) {
        return ListChange(loadStringRes(Res.string.consent_list_no_change), removesRedFlag = false)
    }
    val parts = buildList {
        if (added.isNotEmpty()) add(loadStringRes(Res.string.consent_list_adds, names(added)))
        if (removed.isNotEmpty()) add(loadStringRes(Res.string.consent_list_removes, names(removed)))
        // kept is passed once as the plural quantity and once as the format argument.
        if (kept > 0) add(loadPluralStringRes(Res.plurals.consent_list_keeps, kept, kept))
    }
    // Only two or more removals raise the flag, so dropping a single person is not flagged;
    // compare relayListChange, which flags any removal.
    return ListChange(parts.joinToString(" · "), removesRedFlag = removed.size > 1)
}

/**
 * A NIP-65 relay-list (kind 10002) change summary -- the same add/remove/keep vocabulary as
 * [listChange], over `r`-tag relay URLs instead of `p`-tag pubkeys. Returns null for other kinds.
 */
public suspend fun relayListChange(
    account: Account?,
    kind: Int,
    tags: Array<Array<String>>,
): ListChange? {
    // Only kind 10002 with a known account is summarized here; every other case returns null.
    if (kind != 10002 || account == null) return null
    // The current NIP-65 list goes through the same relayUrls normalization as the proposed tags,
    // so the two sides compare like for like.
    val prior = account.nip65RelayList.getNIP65RelayList()?.tags?.relayUrls()
    // An unloaded relay list cannot be diffed, so an unknown summary is returned and flagged.
    if (prior == null) return ListChange(loadStringRes(Res.string.consent_list_unknown), true)
    val before = prior
    val after = tags.relayUrls()
    if (after.isEmpty() && before.isNotEmpty()) {
        return ListChange(
            loadPluralStringRes(Res.plurals.consent_relays_wipe, before.size, before.size),
            removesRedFlag = true,
        )
    }
    val added = after - before
    val removed = before - after
    if (added.isEmpty() && removed.isEmpty()) {
        return ListChange(loadStringRes(Res.string.consent_relays_no_change), removesRedFlag = false)
    }
    val kept = before.intersect(after).size
    val parts =
        buildList {
            if (added.isNotEmpty()) add(loadStringRes(Res.string.consent_list_adds, relayNames(added)))
            if (removed.isNotEmpty()) add(loadStringRes(Res.string.consent_list_removes, relayNames(removed)))
            if (kept > 0) add(loadPluralStringRes(Res.plurals.consent_list_keeps, kept, kept))
        }
    // Unlike listChange, any removed relay sets the flag.
    return ListChange(parts.joinToString(" · "), removesRedFlag = removed.isNotEmpty())
}

private fun Array<Array<String>>.relayUrls(): Set<String> =
    mapNotNullTo(HashSet()) { tag ->
        // Trailing slashes and letter case are dropped so they don't read as a change.
        tag.getOrNull(1)?.takeIf { tag[0] == "r" }?.trimEnd('/')?.lowercase()
    }

// Lists up to two relays without their scheme, plus a count of the rest.
private suspend fun relayNames(urls: Set<String>): String {
    // Which two URLs are shown depends on the set's iteration order. A URL without "://" is shown
    // whole.
    val shown = urls.take(2).map { it.substringAfter("://") }
    // With five URLs, two are shown and more is 3. more is then both the plural quantity and the
    // count argument, with the joined names as the first argument.
    val more = urls.size - shown.size
    val names = shown.joinToString(", ")
    return if (more > 0) loadPluralStringRes(Res.plurals.consent_list_names_more, more, names, more) else names
}

// Lists up to two people by label, plus a count of the rest.
private suspend fun names(pubkeys: Set<String>): String {
    // Same shape as relayNames, but each pubkey is shown through counterpartyLabel rather than as
    // a trimmed URL.
    val shown = pubkeys.take(2).map { it.counterpartyLabel() }
    val more = pubkeys.size - shown.size
    val names = shown.joinToString(", ")
    return if (more > 0) loadPluralStringRes(Res.plurals.consent_list_names_more, more, names, more) else names
}

/**
 * Summarize a NIP-09 deletion: which kinds it addresses and, when it names a single target we can
 * resolve against [LocalCache], the first person that event tags. Returns null when [kind] isn't a
 * deletion.
 */
public suspend fun deletionChange(
    kind: Int,
    tags: Array<Array<String>>,
): ListChange? {
    if (kind != 5) return null
    // Takes the value of every "e" or "a" tag, keeping duplicates, so the count below counts tags
    // rather than distinct targets.
    val targets = tags.filter { it.size > 1 && (it[0] == "e" || it[0] == "a") }.map { it[1] }
    // A deletion with no targets is described as deleting nothing and is not flagged.
    if (targets.isEmpty()) return ListChange(loadStringRes(Res.string.consent_delete_nothing), removesRedFlag = false)
    // The kind comes from the first "k" tag. A missing or non-numeric value falls back to a
    // generic events label.
    val kindName =
        (tags.firstOrNull { it.size > 1 && it[0] == "k" }?.get(1)?.toIntOrNull())?.let { kindNameFor(it) }
            ?: loadStringRes(Res.string.consent_delete_events)
    // For a single target found in the cache, name the first person that event tags.
    val target =
        targets.singleOrNull()?.let { id ->
            LocalCache.getNoteIfExists(id)?.event?.tags?.taggedUserIds()?.firstOrNull()
        }
    // target is null when there are several targets, when the event is not cached, or when the
    // cached event tags nobody; each of these falls back to a count.
    val summary =
        if (target == null) {
            loadPluralStringRes(Res.plurals.consent_delete_count, targets.size, targets.size, kindName)
        } else {
            loadStringRes(Res.string.consent_delete_about, kindName, target.counterpartyLabel())
        }
    // Deleting more than one target raises the flag.
    return ListChange(summary, removesRedFlag = targets.size > 1)
}

/**
 * Summarize a NIP-56 report: who it names and (when present) the stated reason. Returns null when
 * [kind] isn't a report.
 */
public suspend fun reportChange(
    kind: Int,
    tags: Array<Array<String>>,
): ListChange? {
    if (kind != 1984) return null
    // The first "p" tag with a value names the person. Its optional third element is the reason,
    // and a blank reason counts as none.
    val target = tags.firstOrNull { it.size > 1 && it[0] == "p" }
    val reason =
        target
            ?.getOrNull(2)
            ?.takeIf { it.isNotBlank() }
    val summary =
        when {
            // With no "p" tag, the report is described as being about content rather than about a
            // person.
            target == null -> loadStringRes(Res.string.consent_report_content)
            reason != null -> loadStringRes(Res.string.consent_report_person_reason, target[1].counterpartyLabel(), reason)
            else -> loadStringRes(Res.string.consent_report_person, target[1].counterpartyLabel())
        }
    // Every report is flagged, whatever it names.
    return ListChange(summary, removesRedFlag = true)
}

/**
 * The when has no else branch, so adding a ProfileField value stops this from compiling until a
 * label is mapped.
 */
private fun ProfileField.label(): StringResource =
    when (this) {
        ProfileField.NAME -> Res.string.consent_profile_field_name
        ProfileField.DISPLAY_NAME -> Res.string.consent_profile_field_display_name
        ProfileField.PICTURE -> Res.string.consent_profile_field_picture
        ProfileField.BANNER -> Res.string.consent_profile_field_banner
        ProfileField.ABOUT -> Res.string.consent_profile_field_about
        ProfileField.WEBSITE -> Res.string.consent_profile_field_website
        ProfileField.NIP05 -> Res.string.consent_profile_field_nip05
        ProfileField.LIGHTNING -> Res.string.consent_profile_field_lightning
    }

/** Short summary of what signing metadata [tags]/[content] changes or removes vs the
 *  account's current metadata. */
public suspend fun profileChange(
    account: Account?,
    kind: Int,
    tags: Array<Array<String>>,
    content: String,
): ListChange? {
    if (kind != 0 || account == null) return null
    // Without loaded metadata nothing can be compared, so an unknown summary is returned and
    // flagged.
    val current =
        account.userProfile().latestMetadata
            ?: return ListChange(loadStringRes(Res.string.consent_profile_unknown), removesRedFlag = true)
    // A null from profileFieldChanges makes this function return null, the same as an unhandled
    // kind.
    val changes = profileFieldChanges(current, tags, content) ?: return null
    // No change requires nothing changed, nothing removed and removesData false.
    if (changes.changed.isEmpty() && changes.removed.isEmpty() && !changes.removesData) {
        return ListChange(loadStringRes(Res.string.consent_profile_no_change), removesRedFlag = false)
    }
    val parts =
        buildList {
            if (changes.changed.isNotEmpty()) {
                add(
                    loadStringRes(
                        Res.string.consent_profile_changes,
                        changes.changed.map { loadStringRes(it.label()) }.joinToString(", "),
                    ),
                )
            }
            if (changes.removed.isNotEmpty()) {
                add(
                    loadStringRes(
                        Res.string.consent_profile_removes,
                        changes.removed.map { loadStringRes(it.label()) }.joinToString(", "),
                    ),
                )
            }
            // isEmpty is the buildList receiver's. It is true only when removesData is set but no
            // named field changed or was removed, and then a generic removal line is added.
            if (isEmpty()) add(loadStringRes(Res.string.consent_profile_removes_other))
        }
    // The flag follows removesData alone, not the number of removed fields.
    return ListChange(parts.joinToString(" · "), removesRedFlag = changes.removesData)
}

// A one-line human summary of the action being signed, read off the well-known kind.
// Returns null for an unrecognized kind.
public suspend fun signRequestSummary(
    kind: Int,
    tags: Array<Array<String>>,
): String? =
    when (kind) {
        // Relay authentication: names the relay from its `relay` tag when present.
        22242 -> {
            // Uses the first "relay" tag whose value is not blank. Otherwise a generic login label
            // is shown.
            val relay = tags.firstOrNull { it.size > 1 && it[0] == "relay" && it[1].isNotBlank() }?.get(1)
            if (relay == null) {
                loadStringRes(Res.string.napplet_op_app_login)
            } else {
                loadStringRes(Res.string.napplet_op_relay_login_to, relay.removePrefix("wss://").removePrefix("ws://").trimEnd('/'))
            }
        }

        // Blossom auth: the `t` tag holds the verb.
        24242 -> {
            // Reads the first "t" tag. "upload" and "media" share one label, and a missing or
            // unknown verb gets the generic Blossom label.
            when (tags.firstOrNull { it.size > 1 && it[0] == "t" }?.get(1)) {
                "upload", "media" -> loadStringRes(Res.string.napplet_op_blossom_upload)
                "delete" -> loadStringRes(Res.string.napplet_op_blossom_delete)
                "get" -> loadStringRes(Res.string.napplet_op_blossom_get)
                "list" -> loadStringRes(Res.string.napplet_op_blossom_list)
                else -> loadStringRes(Res.string.napplet_op_blossom)
            }
        }

        // NIP-98 HTTP auth: method and URL come from the `method` and `u` tags.
        27235 -> {
            val url = tags.firstOrNull { it.size > 1 && it[0] == "u" }?.get(1)
            // The method is uppercased, and a missing method is shown as "?".
            val method = tags.firstOrNull { it.size > 1 && it[0] == "method" }?.get(1)?.uppercase()
            if (url == null) {
                loadStringRes(Res.string.napplet_op_http_auth_unknown)
            } else {
                // Only the https or http prefix is removed, so the path and query remain visible.
                loadStringRes(Res.string.napplet_op_http_auth, method ?: "?", url.removePrefix("https://").removePrefix("http://"))
            }
        }

        // The label is fixed; the field-by-field diff for kind 0 comes from profileChange.
        0 -> {
            loadStringRes(Res.string.napplet_op_update_profile)
        }

        else -> {
            // Kinds 3, 10000, 10002, 5 and 1984 also land here; they are described by the
            // ListChange functions above instead.
            null
        }
    }
