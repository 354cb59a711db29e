/*
 * Creates the bid agent for an ad type, sets the banner size, and registers network, unit id, type
 * and price in one setup call. The initialization and debug-mode flags are set through
 * AdapterRegistry.
 */
package com.cleversolutions.adapters.mintegral

import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBridgeIds

/** Creates the agent of a bid: its ids, and its price as the agent's cpm. */
class MintegralAdapter {
    var isInitialized = false
        private set
    var isDebugMode = false
        private set

    fun initialize() {
        // Repeat calls return at once, so the log line is written once per instance.
        if (isInitialized) return
        isInitialized = true
        Log.i("CAS", "Mintegral adapter initialized")
    }

    fun onDebugModeChanged(enabled: Boolean) {
        isDebugMode = enabled
    }

    fun createAgent(type: AdType, ids: MBridgeIds, price: Double, size: AdSize = AdSize(320, 50)): MediationAgent {
        // Each AdType has a branch, so the when is exhaustive without an else.
        val agent = when (type) {
            AdType.Banner -> BidBannerAgent(ids, BannerSize(size.width, size.height))
            AdType.Interstitial -> BidInterstitialAgent(ids)
            AdType.Rewarded -> BidRewardedVideoAgent(ids)
            AdType.Native -> BidNativeAgent(ids)
        }
        (agent as? MediationBannerAgent)?.size = size
        // The price becomes the cpm with accuracy 0; a price of 2.0 later yields revenue of 0.002
        // per impression.
        agent.setup("Mintegral", ids.unitId, type, price, 0)
        return agent
    }
}
