/*
 * When called, passes this draft's dTag and content to the open-draft callback.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

internal class OpenDraftAction(
    private val onOpenDraft: (dTag: String, content: String) -> Unit,
    private val draft: MergedDraft,
) : () -> Unit {
    override fun invoke() {
        onOpenDraft(draft.dTag, draft.content)
    }
}
