package com.bririria.nestsclient.moq.lite

/**
 * A moq-lite variable-length integer: 62 bits, carried in a [Long]. Message classes check that
 * the values they take are non-negative.
 */
typealias UInt62 = Long
