package com.bririria.nestsclient.moq.lite

/** Failure of a moq-lite subscription. */
class MoqLiteSubscribeException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
