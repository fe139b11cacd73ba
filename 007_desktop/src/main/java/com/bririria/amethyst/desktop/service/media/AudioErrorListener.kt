package com.bririria.amethyst.desktop.service.media

import com.bririria.quartz.utils.Log

import io.github.kdroidfilter.composemediaplayer.audio.ErrorListener

/** Logs the audio failure and exposes it as the player's audio error. */
class AudioErrorListener : ErrorListener {
    override fun onError(message: String?) {
        Log.w("GlobalMediaPlayer") { "Audio playback failed: $message" }
        // Clears the starting flag so no start stays pending; a null message gets the fallback
        // text.
        GlobalMediaPlayer.audioStarting = false
        GlobalMediaPlayer.audioError = message ?: "Can't play this audio"
    }
}
