/*
 * Tests of AnalyticsReporter's filters: analyticsFlags bits, the agent's network and accuracy, the
 * collection setting, and priceReducePercent. Each reporter is built from a SettingsData JSON.
 * Events go to the global RecordingHandler when one is set; otherwise they go to the Firebase
 * Analytics stub, which only writes to the log. Agents come from the Mintegral adapter, and setup
 * gives each the network name, price 1.25 and accuracy that the reporter reads.
 */
package com.cleversolutions

import android.os.Bundle
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.SettingsData
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.AnalyticsReporter
import com.cleversolutions.internal.services.CASCore
import com.cleversolutions.internal.services.ContextServiceImpl
import com.mbridge.msdk.out.MBridgeIds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val handler = RecordingHandler().also { CASAnalytics.handler = it }

    private fun agent(type: AdType, network: String = "Mintegral", accuracy: Int = 0) =
        AdapterRegistry.mintegral.createAgent(type, MBridgeIds("p", "u", "t"), 1.25).apply {
            setup(network, "u", type, 1.25, accuracy)
        }

    private fun reporter(flags: Int, percent: Int = 20) = AnalyticsReporter().apply {
        applySettings(SettingsData(JSONObject().put("analyticsFlags", flags).put("priceReducePercent", percent)))
    }

    @Test
    fun eventsAreSentByFlagToTheAppHandlerElseToFirebase() {
        // Bit 0x2, the banner bit in the next test, is not set. So the banner Click is dropped,
        // while the impression adds two events.
        val reporter = reporter(0x1 or 0x10 or 0x80 or 0x100)
        val interstitial = agent(AdType.Interstitial)
        reporter.logMediationEvent(interstitial, "TryShow", "wf")
        reporter.logMediationEvent(agent(AdType.Banner), "Click", null)
        reporter.logImpression(interstitial)
        reporter.logLoadError("No Fill")
        reporter.logShowSkipped("Interstitial", "Ad not ready")
        reporter.logAnalyticsEvent("custom", Bundle())
        assertEquals(
            listOf("CAS_Mediation TryShow", "ad_impression", "CAS_Impression", "CAS_Errors LoadData",
                "CAS_Errors ShowSkipped", "custom"),
            handler.names()
        )
        // The price of 1.25 is reported as 1250, that is in thousandths, with a factor of 1
        // because flag 0x200 is not set here.
        assertEquals(1250L, handler.events[0].second.getLong("price"))
        assertEquals("wf", handler.events[0].second.getString("waterfall"))
        assertEquals("Mintegral", handler.events[1].second.getString("ad_source"))
        assertEquals(1f, reporter.priceFactor)

        // With no app handler, the next event goes to Firebase, which the stub logs under its tag.
        // The handler still has its six events.
        CASAnalytics.handler = null
        CASCore.contextService = ContextServiceImpl(RuntimeEnvironment.getApplication(), null)
        reporter.logLoadError("Timeout")
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("CAS_Errors") })
        assertEquals(6, handler.events.size)
    }

    @Test
    fun flagsAccuracyPercentAndCollectionRules() {
        // Until settings arrive only LastPage mediation events pass
        val unset = AnalyticsReporter()
        // A Mintegral agent is dropped before settings are applied, and only the LastPage one
        // passes.
        unset.logMediationEvent(agent(AdType.Interstitial), "TryShow", null)
        unset.logMediationEvent(agent(AdType.Banner, "LastPage"), "TryShow", null)
        assertEquals(listOf("CAS_Mediation TryShow"), handler.names())
        // Banner bit; accuracy 2 reports price 0 and no impression
        val reporter = reporter(0x2 or 0x80 or 0x200)
        // The banner TryShow is logged with price 0. The impression at accuracy 2 and the Rewarded
        // TryShow, whose bit is not set, are dropped. The count is two, counting the LastPage
        // event.
        reporter.logMediationEvent(agent(AdType.Banner, accuracy = 2), "TryShow", null)
        reporter.logImpression(agent(AdType.Banner, accuracy = 2))
        reporter.logMediationEvent(agent(AdType.Rewarded), "TryShow", null)
        assertEquals(2, handler.events.size)
        assertEquals(0L, handler.events[1].second.getLong("price"))
        // Flags are taken once; an out-of-range percent keeps the scale
        assertEquals(0.8f, reporter.priceFactor)
        reporter.applySettings(SettingsData(JSONObject().put("analyticsFlags", 0x1).put("priceReducePercent", 150)))
        assertEquals(0.8f, reporter.priceFactor)
        reporter.logMediationEvent(agent(AdType.Interstitial), "TryShow", null)
        assertEquals(2, handler.events.size)
        // Flag 8 blocks generic events; load errors follow the collection setting only
        reporter(0x8).logAnalyticsEvent("custom", Bundle())
        CAS.settings.setAnalyticsCollectionEnabled(false)
        reporter.logLoadError("No Fill")
        reporter.logAnalyticsEvent("custom", Bundle())
        // CAS.settings is global, so collection is turned back on for the tests that follow.
        CAS.settings.setAnalyticsCollectionEnabled(true)
        assertEquals(2, handler.events.size)
    }
}
