package com.bririria.amethyst.commons.decentralizedLists

// Whether a media URL is audio or video.
enum class DListMediaKind { AUDIO, VIDEO }
