/*
 * Loads a single Mintegral native campaign won through bidding and renders it as a CASNativeView
 * for the banner flow. A request builds handler properties for one ad, enables video only for tall
 * layouts and bid-loads with the token. onAdLoaded then wraps the first campaign in
 * BidNativeContent, renders it, registers its clickable views with the handler and stores the view
 * before reporting success. disposeAd tears down the shared handler, campaign and view in order,
 * and each logged impression reports revenue derived from cpm.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.nativead.CASNativeView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.OnMBMediaViewListener

internal class BidNativeAgent(private val ids: MBridgeIds)
    : MediationBannerAgent(), NativeListener.NativeAdListener, OnMBMediaViewListener {

    private var handler: MBBidNativeHandler? = null
    private var campaign: Campaign? = null
    private var nativeView: CASNativeView? = null

    override fun getView() = nativeView

    fun setNativeView(view: CASNativeView?) {
        nativeView = view
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val properties = MBBidNativeHandler.getNativeProperties(ids.placementId, ids.unitId)
        properties["ad_num"] = 1
        // Video is requested only for layouts taller than 120
        properties["videoSupport"] = size.height > 120
        val handler = MBBidNativeHandler(properties, context.applicationContext)
        handler.setAdListener(this)
        handler.bidLoad(ids.bidToken)
        this.handler = handler
    }

    override fun onAdLoaded(campaigns: List<Campaign>?, type: Int) {
        if (campaigns.isNullOrEmpty()) {
            // A null or empty campaign list fails the load instead of rendering anything.
            onAdFailedToLoad(3)
        } else {
            val context = context
            val camp = campaigns[0]
            campaign = camp
            log(
                "Additional Native info: " +
                        "\n drawable=${camp.bigDrawable != null}" +
                        "\n url=${camp.imageUrl}" +
                        "\n ratingNumber=${camp.numberRating}"
            )
            // Uses the same height test as the request, so the content gets a matching video flag:
            // true for height 250, false for 90.
            val nativeAd = BidNativeContent(camp, context, size.height > 120, this)

            val nativeView = CASNativeView(context)
            nativeView.renderAd(nativeAd, size)
            // Runs before onAdLoaded so the view is rendered and registered for click tracking
            // when success is reported.
            handler?.registerView(null, nativeView.clickableViews, camp)
            setNativeView(nativeView)

            onAdLoaded()
        }
    }

    override fun onAdLoadError(message: String?) {
        val error = toBiddingError(message)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onAdClick(campaign: Campaign?) {
        onAdClicked()
    }

    override fun onVideoStart() {
    }

    override fun onVideoAdClicked(campaign: Campaign?) {
        onAdClicked()
    }

    override fun onEnterFullscreen() {
    }

    override fun onExitFullscreen() {
    }

    override fun onStartRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onFinishRedirection(campaign: Campaign?, url: String?) {
    }

    override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
    }

    override fun onAdFramesLoaded(list: List<Frame>?) {
    }

    override fun onLoggingImpression(adSourceType: Int) {
        // Revenue per impression is cpm divided by 1000, so a cpm of 4.0 reports 0.004.
        onAdRevenuePaid(cpm / 1000.0, 1)
    }

    override fun getCreativeIdentifier(): String? = campaign?.id

    override fun getVersionInfo(): String = "MAL_16.4.31"

    override fun disposeAd() {
        super.disposeAd()

        handler?.let {
            handler = null
            it.setAdListener(null)
            // Unregistering needs the view and the campaign, so it runs before both are cleared
            // below. The handler field is nulled first, so a repeated dispose skips this block.
            getView()?.let { view -> it.unregisterView(view, view.clickableViews, campaign) }
            it.bidRelease()
        }
        campaign = null
        setNativeView(null)
    }

}
