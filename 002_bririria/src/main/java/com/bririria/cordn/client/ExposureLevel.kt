package com.bririria.cordn.client

/**
 * How much of a thing the operator of a coordinator can see.
 */
enum class ExposureLevel {
    /** The operator does not learn this. */
    NONE,

    /** The operator sees a stable identifier that is not a name. */
    PSEUDONYMOUS,

    /** The operator sees who this is. */
    IDENTIFIED,
}
