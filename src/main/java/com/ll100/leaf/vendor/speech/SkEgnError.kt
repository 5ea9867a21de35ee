/*
 * Wraps a raw engine JSON message as an exception whose message is built from that JSON. Each
 * query parses the string again.
 */
package com.ll100.leaf.vendor.speech

import org.json.JSONObject

/**
 * Reads an engine message: a message carrying an "errId" is an error, with that code and the
 * "error" text; any other message is a result.
 */
class SkEgnError(val json: String) : Exception(describe(json)) {

    /**
     * Text that is not a JSON object counts as not an error.
     */
    fun isError(): Boolean = parse(json)?.has("errId") ?: false

    /**
     * The error code, or 0 when the message is not an error.
     */
    fun errorCode(): Int = parse(json)?.optInt("errId", 0) ?: 0

    companion object {
        /**
         * Invalid JSON yields null instead of throwing.
         */
        private fun parse(json: String): JSONObject? {
            return try {
                JSONObject(json)
            } catch (e: org.json.JSONException) {
                null
            }
        }

        private fun describe(json: String): String {
            // E.g. {"errId":42,"error":"busy"} gives "busy (42)"; text that is not JSON becomes
            // the message unchanged.
            val error = parse(json) ?: return json
            return "${error.optString("error")} (${error.optInt("errId", 0)})"
        }
    }
}
