/*
 * A JSON-RPC message pairing an id with a result that may be any JSON value.
 */
package com.bririria.quartz.contextvm.jsonrpc

import kotlinx.serialization.json.JsonElement

data class JsonRpcSuccess(
    val id: JsonRpcId,
    val result: JsonElement,
) : JsonRpcMessage
