/*
 * Sends bid requests through HttpRequestTask to a MockWebServer and records, in order, what its
 * two listeners receive. The plain listener gets the HTTP status code. The bidding listener gets
 * parsed JSON on the main thread, or a BiddingError. Because the request runs on another thread,
 * bid waits with idleUntil until both listeners have answered.
 */
package com.cleversolutions

import android.os.Looper
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.internal.services.HttpRequestTask
import com.cleversolutions.internal.services.HttpResponse
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = MockWebServer()

    /** Sends a bid request for [response] and returns what the listeners got, in order. */
    private fun bid(response: MockResponse): List<Any> {
        server.enqueue(response)
        val got = mutableListOf<Any>()
        val listener = object : BiddingResponseListener {
            override fun onBidResponse(response: JSONObject) {
                // A bid response must arrive on the main thread, not on the IO thread.
                assertTrue(Looper.getMainLooper().isCurrentThread)
                got += response.toString()
            }

            override fun onBidRequestFailed(error: BiddingError) {
                got += "${error.code} ${error.message}"
            }
        }
        val plain = object : HttpRequestTask.HttpResponseListener {
            override fun onReceiveHttpResponse(response: HttpResponse) {
                got += response.code
            }
        }
        val body = RequestBody.create(MediaType.get("application/json"), "{}")
        HttpRequestTask(Request.Builder().url(server.url("/bid")).post(body), listener, plain).sendAsync()
        idleUntil { got.size == 2 }
        return got
    }

    @Test
    fun bidRequestsRunOnIoAndDeliverParsedJsonOrAnError() {
        assertEquals(listOf(200, "{\"price\":1.5}"), bid(MockResponse().setBody("{\"price\":1.5}")))
        val sent = server.takeRequest()
        // OkHttp adds "charset=utf-8" to Content-Type when a body is created from a String with no
        // charset.
        assertEquals("2.5", sent.getHeader("x-openrtb-version"))
        assertEquals("application/json; charset=utf-8", sent.getHeader("Content-Type"))

        // A 204 with an empty body is delivered as an empty JSON object.
        assertEquals(listOf(204, "{}"), bid(MockResponse().setResponseCode(204)))
        // A top-level JSON array is wrapped under the key "data".
        assertEquals(listOf(200, "{\"data\":[1,2]}"), bid(MockResponse().setBody("[1,2]")))
        // A 500 is delivered as error code 500 with a null message, and the malformed body is not
        // parsed.
        assertEquals(listOf(500, "500 null"), bid(MockResponse().setResponseCode(500).setBody("{oops")))
        server.shutdown()
        val failed = bid(MockResponse())
        // When the connection fails, the plain listener gets code 0 and the error carries code 0
        // with the exception text.
        assertEquals(0, failed[0])
        assertTrue((failed[1] as String).startsWith("0 java.net.ConnectException"))
    }
}
