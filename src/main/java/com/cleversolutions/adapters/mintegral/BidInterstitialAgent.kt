/*
 * Loads and shows a Mintegral interstitial won through bidding. A request creates an
 * MBBidNewInterstitialHandler with this agent as listener, mutes video when the ad settings ask
 * for it, loads it with the bid token and keeps the handler. Every later step reads that handler.
 * Loading counts as done only when resources finish loading, showing goes through showFromBid once
 * the handler reports the bid ready, and SDK callbacks map to shown, clicked, closed or failed on
 * the base class. disposeAd detaches the listener and drops the handler.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class BidInterstitialAgent(private val ids: MBridgeIds)
    : MediationAgent(), NewInterstitialListener {

    private var handler: MBBidNewInterstitialHandler? = null

    override fun isAdCached(): Boolean {
        // Reports cached only while a handler exists, so after disposeAd the base class's cached
        // state alone is not enough.
        return super.isAdCached() && handler != null
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val handler = MBBidNewInterstitialHandler(context, ids.placementId, ids.unitId).apply {
            setInterstitialVideoListener(this@BidInterstitialAgent)
            if (adSettings.mutedAdSounds) playVideoMute(1)
        }
        handler.loadFromBid(ids.bidToken)
        this.handler = handler
    }

    override fun showAd() {
        val adHandler = handler
        if (adHandler != null && adHandler.isBidReady) {
            adHandler.showFromBid()
            return
        }
        showFailed("Ad not ready")
    }

    override fun onLoadCampaignSuccess(advSource: MBridgeIds?) {
    }

    override fun onResourceLoadSuccess(advSource: MBridgeIds?) {
        // Campaign-only success in onLoadCampaignSuccess is ignored; the ad is reported loaded
        // once its resources have arrived.
        onAdLoaded()
    }

    override fun onResourceLoadFail(advSource: MBridgeIds?, error: String?) {
        val biddingError = toBiddingError(error)
        onAdFailedToLoad(biddingError.message, biddingError.code)
    }

    override fun onAdShow(advSource: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(advSource: MBridgeIds?, error: String?) {
        showFailed(error ?: "Internal")
    }

    override fun onAdClicked(advSource: MBridgeIds?) {
        onAdClicked()
    }

    override fun onVideoComplete(advSource: MBridgeIds?) {
    }

    override fun onAdClose(advSource: MBridgeIds?, rewardInfo: RewardInfo?) {
        onAdClosed()
    }

    override fun onAdCloseWithNIReward(advSource: MBridgeIds?, rewardInfo: RewardInfo?) {
    }

    override fun onEndcardShow(advSource: MBridgeIds?) {
    }

    override fun getCreativeIdentifier(): String? = handler?.requestId

    override fun getVersionInfo(): String = "MAL_16.4.31"

    override fun disposeAd() {
        super.disposeAd()
        // Detaching the listener keeps late SDK callbacks from reaching this disposed agent.
        handler?.setInterstitialVideoListener(null)
        handler = null
    }

}
