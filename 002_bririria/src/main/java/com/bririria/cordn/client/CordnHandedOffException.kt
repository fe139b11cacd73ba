package com.bririria.cordn.client

/**
 * Control-flow exception: the work was handed off and no result is expected in
 * this process.
 */
internal class CordnHandedOffException(message: String) : Exception(message)
