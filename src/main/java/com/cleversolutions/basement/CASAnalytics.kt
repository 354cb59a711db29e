package com.cleversolutions.basement

import android.os.Bundle

/** The app's analytics handler and the names of the events that the SDK sends to it. */
object CASAnalytics {
    @JvmStatic
    var handler: Handler? = null

    var eventNameForMediation = "CAS_Mediation"
    var eventNameForErrors = "CAS_Errors"
    var eventNameForImpressions = "CAS_Impression"

    interface Handler {
        fun log(name: String, content: Bundle)
    }
}
