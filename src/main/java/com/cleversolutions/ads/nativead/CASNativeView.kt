/*
 * A vertical layout of icon, headline, body and call-to-action that renderAd fills from a
 * NativeAdContent. The content's media view goes just above the button, and the view sizes itself
 * from the ad size in dp. Rendering again replaces the previous media view. clickableViews lists
 * the current views and leaves out the media view when there is none.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.internal.services.CASCore

/** Lays out a native ad: icon, headline, body, media view and call to action. */
class CASNativeView(context: Context) : LinearLayout(context) {
    val iconView = ImageView(context)
    val headlineView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)
    var mediaView: View? = null
        private set

    val clickableViews: List<View>
        get() = listOfNotNull(iconView, headlineView, bodyView, mediaView, callToActionView)

    init {
        orientation = VERTICAL
        addView(iconView)
        addView(headlineView)
        addView(bodyView)
        addView(callToActionView)
    }

    fun renderAd(content: NativeAdContent, size: AdSize) {
        headlineView.text = content.headline
        bodyView.text = content.body
        callToActionView.text = content.callToAction
        // The icon loads through Picasso; with no icon URL, the previous image stays.
        content.iconUrl?.let { CASCore.getPicasso().load(it).into(iconView) }
        mediaView?.let { removeView(it) }
        // Index childCount - 1 puts the media view before the button, and height 0 with weight 1
        // lets it fill the space left over.
        mediaView = content.mediaView?.also { addView(it, childCount - 1, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)) }
        // Converts dp to pixels, e.g. 300 x 250 at density 2.0 gives 600 x 500.
        val dp = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * dp).toInt(), (size.height * dp).toInt())
    }
}
