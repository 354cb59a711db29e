/*
 * Keeps one loaded agent per ad type. loadAd makes the manager the agent's listener and requests
 * an ad, and each onAdLoaded puts the agent in its type's slot, replacing any earlier one. A show
 * takes the agent out of its slot and hands it to FullscreenAdContent, so each loaded agent is
 * shown at most once. Load failures and clicks go to the analytics reporter.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.SettingsData
import com.cleversolutions.internal.content.FullscreenAdContent
import com.cleversolutions.internal.services.CASCore
import java.util.concurrent.ConcurrentHashMap

/** Loads agents, keeps the loaded one of each ad type and shows the fullscreen ones. */
class MediationManagerImpl(val managerID: String) : MediationAgent.Listener {
    /**
     * Built from an empty JSON object until the config response is handled.
     */
    private var remoteConfig = SettingsData()
    private val loaded = ConcurrentHashMap<AdType, MediationAgent>()

    fun getRemoteConfig() = remoteConfig

    fun setRemoteConfig(settings: SettingsData) {
        remoteConfig = settings
    }

    fun loadAd(agent: MediationAgent) {
        agent.listener = this
        agent.requestAd()
    }

    fun showInterstitial(activity: Activity, callback: AdCallback) = show(AdType.Interstitial, activity, callback)

    fun showRewardedAd(activity: Activity, callback: AdCallback) = show(AdType.Rewarded, activity, callback)

    private fun show(type: AdType, activity: Activity, callback: AdCallback) {
        // Removed before the check, so an agent that is found but no longer cached is dropped as
        // well.
        val agent = loaded.remove(type)
        if (agent == null || !agent.isAdCached) {
            // The app's callback hears the failure directly; no FullscreenAdContent is created.
            callback.onShowFailed("Ad not ready")
            CASCore.analyticsReporter.logShowSkipped(type.name, "Ad not ready")
            return
        }
        FullscreenAdContent(agent, callback).show(activity)
    }

    override fun onAdLoaded(agent: MediationAgent) {
        // Keyed by the type given in setup; a banner that loads again after a refresh overwrites
        // its own entry.
        loaded[agent.getAdType()] = agent
    }

    override fun onAdFailedToLoad(agent: MediationAgent, message: String) {
        CASCore.analyticsReporter.logLoadError(message)
    }

    override fun onAdClicked(agent: MediationAgent) {
        CASCore.analyticsReporter.logMediationEvent(agent, "Click", null)
    }
}
