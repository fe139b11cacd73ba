/*
 * Suspending extension that hands the removal of one post bookmark, keyed by postId, to the given
 * model inside reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.display

import com.bririria.amethyst.commons.bookmarkgroups.display.BookmarkGroupViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

suspend fun BaseAccountViewModel.removePostBookmarkWithSigner(
  model: BookmarkGroupViewModel,
  postId: String,
  isPrivate: Boolean,
) {
  reportSignerErrors {
    // The isPrivate flag is passed through unchanged, and the model's bookmarkGroupIdentifier
    // names the group.
    model.removePostBookmark(model.bookmarkGroupIdentifier, postId, isPrivate)
  }
}
