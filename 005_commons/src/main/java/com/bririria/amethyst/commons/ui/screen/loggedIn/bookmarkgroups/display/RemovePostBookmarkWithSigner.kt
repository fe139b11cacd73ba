/*
 * Suspending extension that hands the move of one post bookmark, keyed by postId, to the given
 * model inside reportSignerErrors.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.display

import com.bririria.amethyst.commons.bookmarkgroups.display.BookmarkGroupViewModel
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel

suspend fun BaseAccountViewModel.movePostBookmarkWithSigner(
  model: BookmarkGroupViewModel,
  postId: String,
  isPrivate: Boolean,
) {
  reportSignerErrors {
    // The postId string is passed through unchanged, and the group is the model's own
    // bookmarkGroupIdentifier.
    model.movePostBookmark(model.bookmarkGroupIdentifier, postId, isPrivate)
  }
}
