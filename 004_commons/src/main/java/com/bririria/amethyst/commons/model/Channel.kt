/*
 * A chat channel keeps its notes in a concurrent map by id and exposes two refresher flows, one
 * for metadata and one for notes. addNote and removeNote change the map and bump the notes flow
 * only when the map actually changed. updateChannelInfo bumps the metadata flow. Each bump stores
 * a fresh ChannelState, so StateFlow collectors receive a new value.
 */
package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.navigation.Route
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A chat channel the cache gathers notes into (public chats, relay groups, ...). Each kind of
 * channel says how it is named and pictured.
 */
@Stable
abstract class Channel {
    /** The notes posted in this channel, by id. */
    val notes = java.util.concurrent.ConcurrentHashMap<String, Note>()

    private val flowSet = ChannelFlowSet(this)

    abstract fun toBestDisplayName(): String

    abstract fun profilePicture(): String?

    /** The screen of this channel. */
    abstract fun route(): Route

    fun addNote(note: Note) {
        // put returns the previous value, and null means the id was new. Adding a note again under
        // a known id therefore sends no notice.
        if (notes.put(note.idHex, note) == null) flowSet.notes.invalidateData()
    }

    fun removeNote(note: Note) {
        // Removing a note that is not in the map sends no notice.
        if (notes.remove(note.idHex) != null) flowSet.notes.invalidateData()
    }

    fun flow(): ChannelFlowSet = flowSet

    /** Tells observers that the channel's metadata changed. */
    fun updateChannelInfo() = flowSet.metadata.invalidateData()
}

/** One observation of a [Channel]: a new instance on every change. */
@Stable
class ChannelState(
    val channel: Channel,
)

class ChannelBundledRefresherFlow(
    private val channel: Channel,
) {
    private val state = MutableStateFlow(ChannelState(channel))
    val stateFlow: StateFlow<ChannelState> = state

    /**
     * ChannelState has no equals of its own, so a new instance never equals the old one and the
     * StateFlow always emits.
     */
    fun invalidateData() {
        state.value = ChannelState(channel)
    }
}

class ChannelFlowSet(
    channel: Channel,
) {
    val metadata = ChannelBundledRefresherFlow(channel)
    val notes = ChannelBundledRefresherFlow(channel)
}
