package com.cleversolutions.internal.impl

import android.content.Context
import android.os.Bundle
import com.cleversolutions.basement.CASAnalytics
import com.google.firebase.analytics.FirebaseAnalytics

/** Sends analytics events through Firebase Analytics when the app sets no handler. */
class FirebaseAnalyticsBridge(context: Context) : CASAnalytics.Handler {
    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun log(name: String, content: Bundle) {
        analytics.logEvent(name, content)
    }
}
