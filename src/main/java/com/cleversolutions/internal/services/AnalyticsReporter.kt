package com.cleversolutions.internal.services

import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.SettingsData
import com.cleversolutions.internal.content.Impression
import com.cleversolutions.internal.impl.FirebaseAnalyticsBridge
import kotlin.math.roundToLong

/**
 * Centralized reporter for all analytics events produced by the mediation pipeline.
 *
 * Sends events to the registered [CASAnalytics.Handler] when it is available, otherwise falls back to FirebaseAnalyticsBridge.
 * The event-sending flags are stored locally and taken from the settings data.
 */
class AnalyticsReporter {
    /**
     * Starts at 4, which applySettings treats as "not configured yet". Bit 4 is also the
     * "LastPage" bit checked in logMediationEvent, so until settings arrive only LastPage
     * mediation events pass.
     */
    private var flags: Int = 4

    /**
     * Replaced by applySettings with 1 - percent / 100. For example, 25 percent gives 0.75.
     */
    private var priceScale: Float = 0.9f

    private var firebaseAnalytics: FirebaseAnalyticsBridge? = null
    /**
     * Stays true while no context is available, so creating the bridge is retried on later events.
     * After a context is found there is only one attempt, and a failed attempt leaves the bridge
     * null for good.
     */
    private var firebaseInitPending = true

    /** 1 when impressions are reported to analytics, otherwise the configured price scale. */
    val priceFactor: Float
        get() = if ((flags and 0x200) != 0x200 && ((flags and 0x80) == 0x80 || (flags and 0x100) == 0x100)) 1f else priceScale

    /**
     * Sends the event to [handler], catching any exceptions.
     * [ClassNotFoundException] means the analytics SDK is not on the classpath — safe to ignore.
     */
    private fun sendToHandler(
        handler: CASAnalytics.Handler,
        name: String,
        content: Bundle,
    ) {
        try {
            handler.log(name, content)
        } catch (e: ClassNotFoundException) {
            if (CASCore.isNativeDebugMode)
                Log.d("CAS", "Analytics Class Not Found. $name ignored.")
        } catch (e: Throwable) {
            Log.e("CAS", "Analytics: $e", e)
        }
    }

    /**
     * Dispatches a single analytics event.
     * Uses the registered [CASAnalytics.Handler] when available.
     * Falls back to Firebase Analytics transparently.
     */
    private fun sendEvent(name: String, content: Bundle) {
        // A registered handler always wins. Firebase is neither created nor used while one is set.
        val handler = CASAnalytics.handler
        if (handler != null) {
            sendToHandler(handler, name, content)
            return
        }

        if (firebaseInitPending) {
            val context = CASCore.contextService.getContextOrNull()
            if (context == null) {
                Log.w("CAS", "Analytics handler have not context")
            } else {
                // Cleared before the attempt, so a throwing constructor is not retried on every
                // event.
                firebaseInitPending = false
                firebaseAnalytics = try {
                    // Check if FirebaseAnalytics class is available in the classpath
                    Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
                    FirebaseAnalyticsBridge(context)
                } catch (e: NoClassDefFoundError) {
                    null
                } catch (e: ClassNotFoundException) {
                    null
                } catch (e: Throwable) {
                    Log.e("CAS", "Initialize Firebase Analytics error: $e", e)
                    null
                }
            }
        }
        // Events sent before any context was available, or without Firebase on the classpath, are
        // dropped.
        firebaseAnalytics?.let { sendToHandler(it, name, content) }
    }

    /** Logs an error event (e.g. load failure, show skipped). */
    private fun logErrorEvent(action: String, ad: String, msg: String) {
        val bundle = Bundle()
        bundle.putString("ad", ad)
        bundle.putString("action", action)
        bundle.putString("msg", msg)
        sendEvent(CASAnalytics.eventNameForErrors, bundle)
    }

    /**
     * Logs a mediation lifecycle event ("TryShow" and others) for [agent].
     * Suppressed when the corresponding analytics flag is off.
     */
    fun logMediationEvent(agent: MediationAgent, action: String, waterfall: String?) {
        // Type bits are 4 for LastPage, 2 for banner and 1 for any other agent. The event is sent
        // only if that bit is set in flags.
        val type =
            if (agent.getNetwork() == "LastPage") 4
            else if (agent is MediationBannerAgent) 2
            else 1
        if ((flags and type) != type) return
        val content = Bundle()
        content.putString("ad", agent.getAdType().name)
        content.putString("action", action)
        content.putString("adapter", agent.getIdentifier())
        if (action == "TryShow") {
            try {
                // Accuracy 2 reports a price of 0. Otherwise the CPM is scaled by 1000 and
                // rounded, so 1.25 becomes 1250.
                if (agent.getPriceAccuracy() == 2) content.putLong(
                    "price",
                    0
                )
                else content.putLong("price", (agent.getCpm() * 1000.0).roundToLong())
            } catch (e: Throwable) {
                Log.e("CAS", "Analytics cpm failed: $e", e)
            }
        }
        if (!waterfall.isNullOrEmpty())
            content.putString("waterfall", waterfall)
        sendEvent(CASAnalytics.eventNameForMediation, content)
    }

    /**
     * Reports an ad impression with its value as a Firebase "ad_impression" event and/or the SDK impression event.
     */
    fun logImpression(impression: Impression) {
        // Impressions with accuracy 2 are never reported, whatever the flags.
        if (impression.getPriceAccuracy() == 2)
            return
        val sendSdk = (flags and 0x80) == 0x80
        val sendFirebase = (flags and 0x100) == 0x100
        if (sendSdk || sendFirebase) {
            val content = Bundle()
            content.putString("ad_platform", "CAS")
            content.putString("ad_source", impression.getNetwork())
            content.putString("ad_format", impression.getAdType().name)
            content.putString("ad_unit_name", impression.getIdentifier())
            content.putString("currency", "USD")
            content.putDouble("value", impression.getRevenue())

            // The same bundle goes to both events when both bits are set.
            if (sendFirebase)
                sendEvent("ad_impression", content)
            if (sendSdk)
                sendEvent(CASAnalytics.eventNameForImpressions, content)
        }
    }

    /**
     * Applies analytic flags from [data] only while the initial flags are still set,
     * and the price scale whenever its percent is within 0..100.
     */
    fun applySettings(data: SettingsData) {
        // Flags are taken only once. Later settings are ignored unless the stored flags equal 4
        // again.
        if (flags == 4) {
            flags = data.analyticsFlags
            if (CASCore.testAdsMode == true) {
                // Bit 8 blocks logAnalyticsEvent, so generic events are not sent in test ads mode.
                flags = flags or 8
            }
        }
        val percent = data.priceReducePercent
        // An out-of-range percent keeps the previous scale.
        if (percent in 0..100) {
            priceScale = 1f - percent / 100f
        }
    }

    /** Reports a waterfall load error to analytics (only when collection is enabled). */
    fun logLoadError(error: String) {
        // Load errors ignore the flags and depend only on the collection setting.
        if (CAS.settings.getAnalyticsCollectionEnabled()) {
            logErrorEvent("LoadData", "Waterfall", error)
        }
    }

    /** Reports a skipped show attempt to analytics (gated by flag 0x10). */
    fun logShowSkipped(ad: String, error: String) {
        if ((flags and 0x10) == 0x10) {
            logErrorEvent("ShowSkipped", ad, error)
        }
    }

    /** Sends a generic SDK analytic event unless flag 8 is set, and only if collection is enabled. */
    fun logAnalyticsEvent(eventName: String, params: Bundle) {
        if ((flags and 8) == 8 || !CAS.settings.getAnalyticsCollectionEnabled())
            return
        sendEvent(eventName, params)
    }
}
