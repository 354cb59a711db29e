/*
 * Runs an OkHttp request on the IO thread and hands the outcome back on the main thread. sendAsync
 * posts the task to CASHandler's IO queue. run builds and executes the request and wraps the code,
 * headers and body, or the caught error, into an HttpResponse. It then posts a second task to
 * CASHandler carrying that response and the same listeners. On that pass the response listener
 * gets the response first, and a bid listener then gets parsed JSON or a BiddingError.
 */
package com.cleversolutions.internal.services

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.basement.CASHandler
import okhttp3.Request

class HttpRequestTask : Runnable {
    private val requestBuilder: Request.Builder?
    private val response: HttpResponse?
    private val responseListener: HttpResponseListener?
    private val bidListener: BiddingResponseListener?

    constructor(
        request: Request.Builder,
        listener: BiddingResponseListener?,
        responseListener: HttpResponseListener?
    ) {
        // Bidding requests also get the OpenRTB version and SDK User-Agent headers, on top of the
        // charset and language headers set by both public constructors.
        requestBuilder = request
            .header("Accept-Charset", "UTF-8")
            .header("Accept-Language", "en-US")
            .header("x-openrtb-version", "2.5")
            .header("User-Agent", "CAS/${CAS.getSDKVersion()}")
        bidListener = listener
        response = null
        this.responseListener = responseListener
    }

    constructor(request: Request.Builder, responseListener: HttpResponseListener?) {
        requestBuilder = request
            .header("Accept-Charset", "UTF-8")
            .header("Accept-Language", "en-US")
        bidListener = null
        response = null
        this.responseListener = responseListener
    }

    /**
     * Used only to carry a finished response with a null builder, so run delivers it and never
     * issues another request.
     */
    private constructor(
        requestBuilder: Request.Builder?,
        response: HttpResponse?,
        responseListener: HttpResponseListener?,
        bidListener: BiddingResponseListener?
    ) {
        this.requestBuilder = requestBuilder
        this.response = response
        this.responseListener = responseListener
        this.bidListener = bidListener
    }

    /**
     * Delivers a finished response to the listeners, or executes the request and posts its response.
     */
    override fun run() {
        var response = response
        if (response != null) {
            responseListener?.onReceiveHttpResponse(response)
            if (bidListener != null) {
                val data = response.parseJson()
                if (data != null) {
                    bidListener.onBidResponse(data)
                } else {
                    bidListener.onBidRequestFailed(
                        BiddingError(
                            response.code,
                            response.error.toString()
                        )
                    )
                }
            }
            return
        }
        val builder = requestBuilder
        if (builder != null) {
            var request = builder.build()
            // The JSON Content-Type and Accept headers are added only when the request has a body,
            // so a body-less GET goes without them; the request is rebuilt to include them.
            if (request.body() != null) {
                builder.header("Content-Type", "application/json; charset=utf-8")
                builder.header("Accept", "application/json")
                request = builder.build()
            }
            val call = CASCore.httpClient.newCall(request)
            // code stays 0 when execute throws before any reply, giving HttpResponse(0, error).
            var code = 0
            response = call.runCatching {
                execute().use { resp ->
                    code = resp.code()
                    val headers = resp.headers().newBuilder().build()
                    // 204 and 304 replies have no body, so an empty array is stored and parseJson
                    // returns an empty object rather than null.
                    if (code == 204 || code == 304) {
                        HttpResponse(code, headers, ByteArray(0))
                    } else {
                        HttpResponse(code, headers, resp.body()?.bytes())
                    }
                }
            }.getOrElse {
                HttpResponse(code, error = it)
            }
            // Returned to main thread with data and errors
            CASHandler.post(HttpRequestTask(null, response, responseListener, bidListener))
        }
    }

    fun sendAsync() {
        try {
            if (requestBuilder != null)
                CASHandler.postIO(this)
        } catch (e: Throwable) {
            // If posting fails, the error is delivered at once on the calling thread as a code-0
            // response.
            HttpRequestTask(null, HttpResponse(0, error = e), responseListener, bidListener).run()
        }
    }

    interface HttpResponseListener {
        fun onReceiveHttpResponse(response: HttpResponse)
    }
}
