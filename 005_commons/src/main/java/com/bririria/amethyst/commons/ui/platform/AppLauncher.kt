package com.bririria.amethyst.commons.ui.platform

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip5dNapplets.NappletManifest

/** How the platform opens what the browser home picks: a web page, a napplet, an nsite. */
interface AppLauncher {
    fun openUrl(url: String)

    fun openNapplet(manifest: NappletManifest)

    /** [site] is a root (15128) or named (35128) site event. */
    fun openNsite(site: Event)
}
