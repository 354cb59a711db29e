/*
 * Loads and shows a Mintegral rewarded video won through bidding. A request creates an
 * MBBidRewardVideoHandler with this agent as listener, mutes video when the ad settings ask for
 * it, loads it with the bid token and keeps the handler. That handler serves showing, cached
 * checks and the creative id. The ad counts as loaded once its video loads and is shown through
 * showFromBid only when the bid is ready. On close, completion is reported before the close when
 * the view was complete. disposeAd detaches the listener and drops the handler.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

internal class BidRewardedVideoAgent(private val ids: MBridgeIds) : MediationAgent(),
    RewardVideoListener {

    private var handler: MBBidRewardVideoHandler? = null

    override fun isAdCached(): Boolean {
        // False once disposeAd has dropped the handler, whatever the base class still holds.
        return super.isAdCached() && handler != null
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val handler = MBBidRewardVideoHandler(context, ids.placementId, ids.unitId).apply {
            setRewardVideoListener(this@BidRewardedVideoAgent)
            if (adSettings.mutedAdSounds) playVideoMute(1)
        }
        handler.loadFromBid(ids.bidToken)
        this.handler = handler
    }

    override fun showAd() {
        val adHandler = handler
        // Without a ready bid, the show fails with "Ad not ready" instead of calling the SDK.
        if (adHandler != null && adHandler.isBidReady) {
            adHandler.showFromBid()
            return
        }
        showFailed("Ad not ready")
    }


    override fun isShowWithoutNetwork() = false

    override fun onLoadSuccess(advSource: MBridgeIds?) {
    }

    override fun onVideoLoadSuccess(advSource: MBridgeIds?) {
        onAdLoaded()
    }

    override fun onVideoLoadFail(advSource: MBridgeIds?, message: String?) {
        val error = toBiddingError(message)
        onAdFailedToLoad(error.message, error.code)
    }

    override fun onVideoAdClicked(advSource: MBridgeIds?) {
        onAdClicked()
    }

    override fun onVideoComplete(advSource: MBridgeIds?) {
    }

    override fun onAdShow(advSource: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(advSource: MBridgeIds?, message: String?) {
        showFailed(message ?: "Internal")
    }

    override fun onAdClose(advSource: MBridgeIds?, rewardInfo: RewardInfo) {
        // Completion is reported only when isCompleteView is true, and always before onAdClosed.
        if (rewardInfo.isCompleteView) onAdCompleted()
        onAdClosed()
    }

    override fun onEndcardShow(advSource: MBridgeIds?) {
    }

    override fun getCreativeIdentifier(): String? = handler?.requestId

    override fun getVersionInfo(): String = "MAL_16.4.31"

    override fun disposeAd() {
        super.disposeAd()
        handler?.setRewardVideoListener(null)
        handler = null
    }

}
