/*
 * Holds an HTTP status code, headers, body bytes and any transport error, and parses the body as
 * JSON.
 */
package com.cleversolutions.internal.services

import okhttp3.Headers
import org.json.JSONObject
import org.json.JSONTokener

class HttpResponse(
    val code: Int,
    val headers: Headers = Headers.Builder().build(),
    val body: ByteArray? = null,
    val error: Throwable? = null
) {
    /**
     * A null body or unparsable text gives null, and an empty body gives an empty object. A
     * top-level array or scalar is wrapped under the "data" key.
     */
    fun parseJson(): JSONObject? {
        return try {
            val bytes = body ?: return null
            if (bytes.isEmpty()) return JSONObject()
            val json = JSONTokener(String(bytes, Charsets.UTF_8)).nextValue()
            if (json is JSONObject) json else JSONObject().put("data", json)
        } catch (e: Throwable) {
            null
        }
    }
}
