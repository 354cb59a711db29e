/*
 * Shows a Mintegral banner won through bidding inside the mediation banner flow. A load builds a
 * hidden MBBannerView sized from the BannerSize, stores it as the agent's view and loads it with
 * the bid token. SDK callbacks are then passed on to the base class as loaded, failed or clicked.
 * The stored view is state shared by getView, getCreativeIdentifier and disposal, and disposeAd
 * hands it to destroyMainThread so that onDestroyMainThread can release it before the field is
 * cleared.
 */
package com.cleversolutions.adapters.mintegral

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

internal class BidBannerAgent(
    private val ids: MBridgeIds,
    private val mbSize: BannerSize
) : MediationBannerAgent(), BannerAdListener {

    private var bannerView: MBBannerView? = null

    override fun getView(): MBBannerView? = bannerView

    fun setBannerView(view: MBBannerView?) {
        bannerView = view
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val context = context
        val banner = MBBannerView(context).apply {
            visibility = View.GONE
            init(mbSize, ids.placementId, ids.unitId)
            setRefreshTime(0)
            setAllowShowCloseBtn(false)
            setBannerAdListener(this@BidBannerAgent)
            val dp = context.resources.displayMetrics.density
            // Converts the dp size to pixels: 320 by 50 at density 2.0 gives 640 by 100, and toInt
            // drops any fraction.
            layoutParams = ViewGroup.LayoutParams((mbSize.width * dp).toInt(), (mbSize.height * dp).toInt())
        }
        // Stored before loading so that getView and getCreativeIdentifier can reach the view while
        // load callbacks arrive.
        setBannerView(banner)
        banner.loadFromBid(ids.bidToken)
    }

    override fun closeFullScreen(id: MBridgeIds?) {
        // Resumes the refresh timer that showFullScreen paused while the SDK's full-screen content
        // was open.
        setRefreshTimerPause(false)
    }

    override fun showFullScreen(id: MBridgeIds?) {
        setRefreshTimerPause(true)
    }

    override fun onCloseBanner(id: MBridgeIds?) {

    }

    override fun onClick(id: MBridgeIds?) {
        onAdClicked()
    }

    override fun onLoadSuccessed(id: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onLoadFailed(id: MBridgeIds?, message: String?) {
        val error = toBiddingError(message)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onLeaveApp(id: MBridgeIds?) {
    }

    override fun onLogImpression(id: MBridgeIds?) {
    }

    override fun getCreativeIdentifier(): String? = view?.requestId

    override fun getVersionInfo(): String = "MAL_16.4.31"

    override fun disposeAd() {
        super.disposeAd()
        // Reads the view before setBannerView(null) clears it, so the current banner is the one
        // handed on for release.
        destroyMainThread(view)
        setBannerView(null)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MBBannerView) {
            target.release()
        }
    }

}
