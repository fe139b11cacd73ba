/*
 * Defines the abstract request channel to a coordinator. Subclasses implement call, which takes
 * one of the method name constants and a JSON object of parameters and answers the JSON result.
 * The constants fix the event kinds and the method names that CordnGroupManager and
 * CordnKeyPackages send.
 */
package com.bririria.cordn.client

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The requests a coordinator answers, as named methods with JSON parameters. The coordinator
 * authenticates the caller by the signature of the request. A refusal throws
 * [CordnGroupException] with the coordinator's message.
 */
abstract class CordnCoordinator {
    /** Requests that were refused because they were larger than the coordinator takes. */
    var oversizedTransfers: Int = 0
        /**
         * Only subclasses can raise the count; callers can only read it.
         */
        protected set

    /**
     * Parameters default to an empty object, which the group.list and kp.list calls rely on.
     */
    abstract suspend fun call(
        method: String,
        params: JsonObject = JsonObject(emptyMap()),
    ): JsonElement

    companion object {
        /** Requests to a coordinator, on its relays: `p` = its key, content `{"method", "params"}` (kinds chosen here). */
        const val REQUEST_KIND = 21450

        /** Answers: `p` = the caller, `e` = the request, content `{"result"}` or `{"error"}`. */
        const val RESPONSE_KIND = 21451

        const val INFO = "info"
        const val GROUP_CREATE = "group.create"
        const val GROUP_LIST = "group.list"
        const val GROUP_INFO = "group.info"
        const val GROUP_POST = "group.post"
        const val GROUP_FETCH = "group.fetch"
        const val GROUP_ADD = "group.add"
        const val GROUP_REMOVE = "group.remove"
        const val GROUP_METADATA = "group.metadata"
        const val JOIN_REQUEST = "join.request"
        const val JOIN_LIST = "join.list"
        const val JOIN_DECLINE = "join.decline"
        const val KEY_PACKAGE_PUBLISH = "kp.publish"
        const val KEY_PACKAGE_LIST = "kp.list"
        const val KEY_PACKAGE_WITHDRAW = "kp.withdraw"
        const val KEY_PACKAGE_CLAIM = "kp.claim"
        const val KEY_PACKAGE_HOLDERS = "kp.holders"
        const val PURGE = "purge"

        /** The coordinator's answer when a request is too large. */
        const val TOO_LARGE = "too large"
    }
}
