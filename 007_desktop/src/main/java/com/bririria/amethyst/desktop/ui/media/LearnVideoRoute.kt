package com.bririria.amethyst.desktop.ui.media

import com.bririria.amethyst.desktop.service.media.ChromiumVideoRoute

/**
 * Passes the full [url] to [ChromiumVideoRoute.learn].
 */
fun learnVideoRoute(url: String) {
    // Returns nothing, so callers cannot see what was learned.
    ChromiumVideoRoute.learn(url)
}
