/*
 * Logs a throwable at error level, appending the error's string to the message; prefix joins text
 * and separator.
 */
package com.cleversolutions.ads.bidding

import android.util.Log

object ErrorLogger {
    fun log(error: Throwable, message: String, tag: String, cause: Throwable?) {
        Log.e(tag, message + error, cause)
    }
}

object LogMessages {
    fun prefix(text: String, separator: String) = text + separator
}
