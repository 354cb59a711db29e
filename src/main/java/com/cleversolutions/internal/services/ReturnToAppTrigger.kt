package com.cleversolutions.internal.services

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.WeakReferenceHolder
import com.cleversolutions.internal.content.FullscreenAdContent
import com.cleversolutions.internal.impl.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * Manages conditions for automatically showing an interstitial ad when the app returns from the background.
 * Blocks return ads for 10 seconds after [setCooldown] and supports a one-shot [skipNext] override.
 *
 * The manager is held as a [WeakReferenceHolder] — when it is gone the trigger unregisters itself.
 */
class ReturnToAppTrigger(manager: MediationManagerImpl, private val callback: AdCallback) {
    /**
     * Held weakly so the trigger does not keep the manager alive.
     */
    private val managerRef = WeakReferenceHolder(WeakReference(manager))
    val manager by managerRef

    /** When set, the next return to the app shows no ad */
    private var skipNextReturn = false

    /** Earliest allowed time for the next return ad show */
    private var nextAllowedTime = 0L

    fun tryShowInterstitial(activity: Activity) {
        // The skip is consumed here, before any other check, even if the ad would have been
        // blocked anyway.
        if (skipNextReturn) {
            skipNextReturn = false
            return
        }
        val manager = this.manager
        if (manager == null) {
            // The manager is gone, so the global trigger is detached and later returns reach
            // nothing.
            CASCore.stateListener = null
            return
        }
        if (FullscreenAdContent.tracker.isShowing())
            return  // Interstitial ignored, Full Screen Content already showing
        val now = System.currentTimeMillis()
        // Combined with the tracker, an app paused at t=0 is marked background at t=2 s, so a
        // return ad is possible only from t=12 s.
        if (now < nextAllowedTime)
            return  // Interstitial ignored, display is not allowed yet

        // Less than 60 seconds since the last fullscreen show
        if (now < FullscreenAdContent.lastShowTime().get() + 60 * 1000)
            return

        if (CASCore.isNativeDebugMode)
            Log.d("CAS", "Trigger Interstitial Ad by 'Return to App'")
        manager.showInterstitial(activity, callback)
    }

    /** Blocks return ads for the next 10 seconds. */
    fun setCooldown() {
        nextAllowedTime = System.currentTimeMillis() + 10_000L
    }

    /** Cancels the next automatic return ad */
    fun skipNext() {
        skipNextReturn = true
        if (CASCore.isNativeDebugMode)
            Log.d("CAS", "The next 'Return to App' ad will be skipped")
    }
}
