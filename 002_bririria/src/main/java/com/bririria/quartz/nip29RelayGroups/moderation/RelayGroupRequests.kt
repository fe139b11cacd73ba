/*
 * Builds unsigned templates for the requests a NIP-29 client sends about a group. Every builder
 * writes the group's h tag first and leaves the content empty. The other tags depend on the
 * request, and the caller signs and sends the result.
 */
package com.bririria.quartz.nip29RelayGroups.moderation

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate

/**
 * The events a user sends to a NIP-29 relay about a group, each with the group's `h` tag:
 * create-group 9007, edit-metadata 9002, create-invite 9009 (`code`), put-user 9000, join request
 * 9021 (with the invite `code` of a closed group) and leave request 9022.
 */
object RelayGroupRequests {
    /**
     * These are the kind numbers that the builders below stamp on their templates.
     */
    const val PUT_USER = 9000
    const val EDIT_METADATA = 9002
    const val CREATE_GROUP = 9007
    const val CREATE_INVITE = 9009
    const val JOIN = 9021
    const val LEAVE = 9022

    fun createGroup(
        groupId: String,
        name: String,
        closed: Boolean,
    ): EventTemplate<Event> =
        eventTemplate(CREATE_GROUP, "") {
            add(arrayOf("h", groupId))
            add(arrayOf("name", name))
            // The closed flag is a valueless tag, written only when closed is true; an open group
            // gets no flag at all.
            if (closed) add(arrayOf("closed"))
        }

    /** A Buzz DM: a closed group of the sender and [other], flagged `dm`. */
    fun createDm(
        groupId: String,
        other: String,
    ): EventTemplate<Event> =
        eventTemplate(CREATE_GROUP, "") {
            // Uses the same kind as createGroup. A DM is marked by the closed and dm flags plus a
            // p tag naming the other participant, and GroupMetadataEvent.isBuzzDmChannel later
            // reads the dm flag from the relay's metadata.
            add(arrayOf("h", groupId))
            add(arrayOf("closed"))
            add(arrayOf("dm"))
            add(arrayOf("p", other))
        }

    fun editMetadata(
        groupId: String,
        name: String,
        about: String,
    ): EventTemplate<Event> =
        eventTemplate(EDIT_METADATA, "") {
            add(arrayOf("h", groupId))
            add(arrayOf("name", name))
            // Both name and about are always written, so an empty about sends an empty value
            // rather than leaving the tag out.
            add(arrayOf("about", about))
        }

    fun createInvite(
        groupId: String,
        code: String,
    ): EventTemplate<Event> =
        eventTemplate(CREATE_INVITE, "") {
            add(arrayOf("h", groupId))
            // This code is the value a user later passes to join for a closed group.
            add(arrayOf("code", code))
        }

    fun putUser(
        groupId: String,
        pubKey: String,
    ): EventTemplate<Event> =
        eventTemplate(PUT_USER, "") {
            add(arrayOf("h", groupId))
            // The p tag holds pubKey exactly as given; nothing here checks its format.
            add(arrayOf("p", pubKey))
        }

    fun join(
        groupId: String,
        code: String? = null,
    ): EventTemplate<Event> =
        eventTemplate(JOIN, "") {
            add(arrayOf("h", groupId))
            // A null code writes no code tag, but an empty string still writes one.
            if (code != null) add(arrayOf("code", code))
        }

    fun leave(groupId: String): EventTemplate<Event> = eventTemplate(LEAVE, "") { add(arrayOf("h", groupId)) }
}
