package com.bririria.amethyst.commons.model.cordn

import com.bririria.cordn.client.CordnSession
import com.bririria.quartz.utils.Log

/**
 * Keeps a coordinator session's published-KeyPackage pool topped up. Failures are logged and
 * not rethrown.
 */
suspend fun CordnRuntime.maintainKeyPackages(session: CordnSession) {
    // A failed top-up is logged and not thrown, so the caller keeps going.
    try {
        session.keyPackages.maintain()
    } catch (e: Exception) {
        // Only the first 8 characters of the coordinator key are logged.
        Log.w("CordnRuntime", "could not top up key packages on ${session.coordinatorPubKey.take(8)}…: ${e.message}", e)
    }
}
