/*
 * Carries a webxdc launch's URL, optional hash and self identity fields; compared by identity, not
 * value.
 */
package com.bririria.amethyst.commons.napplet

class WebxdcLaunch(
    val url: String,
    val hash: String?,
    val selfAddr: String,
    val selfName: String,
    val isAppSender: Boolean,
)
