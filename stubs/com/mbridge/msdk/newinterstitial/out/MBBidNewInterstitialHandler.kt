/*
 * Stand-in for the Mintegral SDK's interstitial (package com.mbridge.msdk.newinterstitial.out):
 * a bid loads when its token is not empty; a show reports shown, then closed.
 */
package com.mbridge.msdk.newinterstitial.out

import android.content.Context
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.StubBidHandler

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(advSource: MBridgeIds?)
    fun onResourceLoadSuccess(advSource: MBridgeIds?)
    fun onResourceLoadFail(advSource: MBridgeIds?, error: String?)
    fun onAdShow(advSource: MBridgeIds?)
    fun onShowFail(advSource: MBridgeIds?, error: String?)
    fun onAdClicked(advSource: MBridgeIds?)
    fun onVideoComplete(advSource: MBridgeIds?)
    fun onAdClose(advSource: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onAdCloseWithNIReward(advSource: MBridgeIds?, rewardInfo: RewardInfo?)
    fun onEndcardShow(advSource: MBridgeIds?)
}

class MBBidNewInterstitialHandler(context: Context, placementId: String, unitId: String) :
    StubBidHandler(placementId, unitId) {
    private var listener: NewInterstitialListener? = null

    fun setInterstitialVideoListener(listener: NewInterstitialListener?) {
        this.listener = listener
    }

    override fun onLoaded() {
        listener?.onLoadCampaignSuccess(ids)
        listener?.onResourceLoadSuccess(ids)
    }

    override fun onFailed(message: String) {
        listener?.onResourceLoadFail(ids, message)
    }

    /**
     * This stub reports the close right after the show, with an incomplete RewardInfo. The real
     * Mintegral SDK calls onAdClose only once the user closes the ad.
     */
    override fun onShow() {
        listener?.onAdShow(ids)
        listener?.onAdClose(ids, RewardInfo(false))
    }

    override fun onShowFailed(message: String) {
        listener?.onShowFail(ids, message)
    }
}
