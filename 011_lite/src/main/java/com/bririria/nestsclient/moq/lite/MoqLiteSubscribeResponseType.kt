package com.bririria.nestsclient.moq.lite

/**
 * The two response shapes a publisher can send back on a SUBSCRIBE
 * stream, distinguished by a type code.
 *
 *  - [Ok] (`0x0`) — request was accepted; the body carries the parsed
 *    [MoqLiteSubscribeOk].
 *  - [Drop] (`0x1`) — request was dropped; the body carries
 *    [MoqLiteSubscribeDrop].
 */
enum class MoqLiteSubscribeResponseType(
    val code: UInt62,
) {
    Ok(0x0L),
    Drop(0x1L),
    ;

    companion object {
        private val byCode = entries.associateBy { it.code }

        /**
         * Unknown codes return null instead of throwing, so the caller decides how to handle an
         * unrecognized response type.
         */
        fun fromCode(code: UInt62): MoqLiteSubscribeResponseType? = byCode[code]
    }
}
