/*
 * Wraps a Mintegral campaign as NativeAdContent. The text fields and icon URL are read from the
 * campaign at construction, and a media view bound to the same campaign is created at once so that
 * CASNativeView.renderAd can place it.
 */
package com.cleversolutions.adapters.mintegral

import android.content.Context
import com.cleversolutions.ads.nativead.NativeAdContent
import com.mbridge.msdk.out.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.OnMBMediaViewListener

/** A campaign as native content; its media view plays video only when [hasVideo]. */
internal class BidNativeContent(
    campaign: Campaign,
    context: Context,
    hasVideo: Boolean,
    listener: OnMBMediaViewListener
) : NativeAdContent() {
    override val headline = campaign.appName
    override val body = campaign.appDesc
    override val callToAction = campaign.adCall
    override val iconUrl = campaign.iconUrl
    /**
     * Video is allowed or not before the campaign is bound, and the given listener receives the
     * media view's events.
     */
    override val mediaView = MBMediaView(context).apply {
        setAllowVideo(hasVideo)
        setNativeAd(campaign)
        setOnMediaViewListener(listener)
    }
}
