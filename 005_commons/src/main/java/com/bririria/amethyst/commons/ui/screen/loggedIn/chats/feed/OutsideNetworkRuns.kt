package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed

import androidx.compose.runtime.Stable

/**
 * Pre-computed run metadata for outside-network rows, keyed by note id.
 */
@Stable
public class OutsideNetworkRuns(
    public val byId: Map<String, OutsideNetworkRun>,
) {
    public companion object {
        /**
         * Shared empty instance, so looking up any note id finds no run.
         */
        public val NONE: OutsideNetworkRuns = OutsideNetworkRuns(emptyMap())
    }
}
