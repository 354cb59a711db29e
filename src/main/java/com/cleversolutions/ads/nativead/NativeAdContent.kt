package com.cleversolutions.ads.nativead

import android.view.View

/** What a native ad shows. [CASNativeView.renderAd] reads it. */
abstract class NativeAdContent {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val iconUrl: String?
    abstract val mediaView: View?
}
