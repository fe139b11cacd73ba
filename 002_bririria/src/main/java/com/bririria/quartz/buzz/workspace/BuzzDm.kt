package com.bririria.quartz.buzz.workspace

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip29RelayGroups.metadata.GroupMetadataEvent

/** True if [event] is the metadata of a Buzz DM channel (a relay group flagged `dm`). */
fun isBuzzDm(event: Event): Boolean = event is GroupMetadataEvent && event.isBuzzDmChannel()

/** The participants of a Buzz DM channel: the `p` tags of its metadata. */
fun Event.buzzParticipants(): List<String> = tags.filter { it.size > 1 && it[0] == "p" }.map { it[1] }
