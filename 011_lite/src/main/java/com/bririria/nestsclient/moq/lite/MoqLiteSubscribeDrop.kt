package com.bririria.nestsclient.moq.lite

/** Publisher-side `SUBSCRIBE_DROP`. */
data class MoqLiteSubscribeDrop(
    val errorCode: UInt62,
    val reasonPhrase: String,
)
