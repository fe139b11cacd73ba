package com.bririria.amethyst.commons.decentralizedLists

/** The player a media field needs: an audio or a video player. */
enum class DListMediaKind { AUDIO, VIDEO }
