/*
 * Takes over a cached agent for one show. It becomes the agent's listener and the current
 * fullscreen content, and turns agent events into AdCallback calls. On close or show failure it
 * releases the agent, clears current and runs the pending actions. The tracker reports whether a
 * FullscreenAdContent is current, and lastShowTime holds the time of the latest impression, shared
 * by all instances.
 */
package com.cleversolutions.internal.content

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.EventUtils
import com.cleversolutions.internal.services.CASCore
import java.util.concurrent.atomic.AtomicLong

/** Shows a fullscreen agent and relays its events to the app's [AdCallback]. */
class FullscreenAdContent(private val agent: MediationAgent, private val callback: AdCallback) :
    FullscreenContent(), MediationAgent.Listener {

    fun show(activity: Activity) {
        CASCore.analyticsReporter.logMediationEvent(agent, "TryShow", null)
        // Set before showAd, so a failure reported synchronously still finds this content current
        // and clears it.
        current = this
        // Replaces the manager as listener, so the manager hears no further events from this
        // agent.
        agent.listener = this
        agent.showAd()
    }

    override fun onAdShown(agent: MediationAgent) {
        lastShowTime.set(System.currentTimeMillis())
        callback.onShown()
    }

    override fun onAdShowFailed(agent: MediationAgent, message: String) {
        close()
        callback.onShowFailed(message)
    }

    override fun onAdClicked(agent: MediationAgent) = callback.onClicked()

    override fun onAdCompleted(agent: MediationAgent) = callback.onComplete()

    override fun onAdClosed(agent: MediationAgent) {
        close()
        callback.onClosed()
    }

    private fun close() {
        agent.listener = null
        // Clears current only if no other content has taken its place.
        if (current == this) current = null
        // Actions queued while the ad was up run now, each once.
        EventUtils.invokeAll(pendingActions)
    }

    class Tracker {
        /** Logs, in native debug mode, each activity that starts while an ad is on screen. */
        fun onActivityStarted(activity: Activity) {
            if (isShowing() && CASCore.isNativeDebugMode)
                Log.d("CAS", "${activity.javaClass.simpleName} started while an ad shows")
        }

        /**
         * True only when the current content is an ad, not other fullscreen content.
         */
        fun isShowing() = current is FullscreenAdContent
    }

    companion object {
        val tracker = Tracker()
        private val lastShowTime = AtomicLong()

        fun lastShowTime() = lastShowTime
    }
}
