package com.bririria.amethyst.desktop.ui.note

/**
 * Desktop-side interface for tracking NoteCard placements: called once
 * per placement with the placed note's id.
 */
fun interface NoteCardInstrumentation {
    /**
     * Called once per placement, so a note placed twice reports its id twice.
     */
    fun onPlaced(noteId: String)
}
