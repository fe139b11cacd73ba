/*
 * A stateless callback that plays one video in GlobalMediaPlayer, then toggles fullscreen.
 */
package com.bririria.amethyst.desktop.ui

import com.bririria.amethyst.desktop.service.media.GlobalMediaPlayer

object PlayVideo27 : (List<String>, Int, Float) -> Unit {
    override fun invoke(
        urls: List<String>,
        index: Int,
        seekPos: Float,
    ) {
        // index must lie within urls, or this lookup throws before playback starts.
        GlobalMediaPlayer.playVideo(urls[index], seekPos)
        GlobalMediaPlayer.toggleFullscreen()
    }
}
