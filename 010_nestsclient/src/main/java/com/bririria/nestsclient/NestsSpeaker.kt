package com.bririria.nestsclient

/** A connection to a room's moq-lite relay that can carry the user's voice. */
interface NestsSpeaker {
    /** Starts broadcasting; [onLevel] receives the microphone level (0..1) of each captured frame. */
    suspend fun startBroadcasting(onLevel: (Float) -> Unit): BroadcastHandle
}
