/*
 * Robolectric tests that load Mintegral agents through a started manager and follow each ad type
 * from load to show, click and dispose. Each test gets a fresh instance with its own activity and
 * manager. It also gets a RecordingHandler installed as the global analytics handler, so
 * analytics.names() holds everything the SDK logged. Fullscreen shows report to a
 * RecordingCallback, whose events list records shows, failures and closes in the order the
 * callback saw them.
 */
package com.cleversolutions

import android.os.Looper
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.content.FullscreenAdContent
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.CASCore
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBMediaView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = newActivity()
    private val manager = startManager(activity = activity)
    private val analytics = RecordingHandler().also { CASAnalytics.handler = it }
    private val callback = RecordingCallback()
    private val events = callback.events

    /**
     * Creates an agent priced at 2.5 with the given token and size and loads it through the
     * manager. It drains the main looper so load callbacks have run before the agent is returned.
     */
    private fun load(type: AdType, token: String = "token", size: AdSize = AdSize(320, 50)) =
        AdapterRegistry.mintegral.createAgent(type, MBridgeIds("p", "u", token), 2.5, size).also {
            manager.loadAd(it)
            looper.idle()
        }

    @Test
    fun bannerLoadsReportsClicksPausesRefreshAndReleasesItsView() {
        val agent = load(AdType.Banner) as MediationBannerAgent
        val view = agent.view as MBBannerView
        assertTrue(agent.isAdCached)
        view.performClick()
        assertEquals(listOf("CAS_Mediation Click"), analytics.names())
        (agent as BannerAdListener).showFullScreen(null)
        looper.idleFor(Duration.ofSeconds(31))
        assertEquals(view, agent.view)
        // After the full screen closes, the next 31 s wait swaps in a new view, so refresh has
        // resumed.
        agent.closeFullScreen(null)
        looper.idleFor(Duration.ofSeconds(31))
        val refreshed = agent.view!!
        assertNotSame(view, refreshed)
        FrameLayout(activity).addView(refreshed)
        // The second disposeAd checks that disposing an already disposed agent does not throw.
        agent.disposeAd()
        agent.disposeAd()
        looper.idle()
        assertNull(agent.view)
        assertNull(refreshed.parent)
        // A click on the released view logs nothing, so the count stays at the single earlier
        // click.
        refreshed.performClick()
        assertEquals(1, analytics.events.size)
    }

    @Test
    fun interstitialShowsThroughTheManagerAndRelaysItsEvents() {
        // Showing before any load fails with "Ad not ready" and logs a ShowSkipped error.
        manager.showInterstitial(activity, callback)
        // An empty token makes the stub load fail, which also logs a LoadData error.
        assertFalse(load(AdType.Interstitial, token = "").isAdCached)
        val agent = load(AdType.Interstitial)
        val depth = CASCore.impressionDepth
        manager.showInterstitial(activity, callback)
        assertTrue(FullscreenAdContent.tracker.isShowing())
        (agent as NewInterstitialListener).onAdClicked(null)
        looper.idle()
        assertFalse(FullscreenAdContent.tracker.isShowing())
        assertEquals(listOf("Ad not ready", "clicked", "shown", "closed"), events)
        // Each shown ad adds one to the impression depth.
        assertEquals(depth + 1, CASCore.impressionDepth)
        assertTrue(FullscreenAdContent.lastShowTime().get() > 0)
        assertEquals(
            listOf("CAS_Errors ShowSkipped", "CAS_Errors LoadData", "CAS_Mediation TryShow", "ad_impression", "CAS_Impression"),
            analytics.names()
        )
        // The show used up the loaded agent, so a new show fails again.
        manager.showInterstitial(activity, callback)
        assertEquals("Ad not ready", events.last())
    }

    @Test
    fun rewardedCompletesBeforeCloseOnlyForACompleteView() {
        load(AdType.Rewarded)
        manager.showRewardedAd(activity, callback)
        looper.idle()
        assertEquals(listOf("shown", "complete", "closed"), events)
        val agent = load(AdType.Rewarded)
        manager.showRewardedAd(activity, callback)
        (agent as RewardVideoListener).onAdClose(null, RewardInfo(false))
        looper.idle()
        assertEquals(listOf("shown", "complete", "closed", "closed"), events)
    }

    @Test
    fun nativeRendersTheFirstCampaignAndPaysRevenueOnImpression() {
        val revenue = CASCore.impressionRevenue
        val agent = load(AdType.Native, size = AdSize(300, 250)) as MediationBannerAgent
        val view = agent.view as CASNativeView
        assertEquals("App of u", view.headlineView.text)
        assertTrue((view.mediaView as MBMediaView).allowVideo)
        // A price of 2.5 per thousand gives 2.5 / 1000 = 0.0025 per impression, which is 2500 in
        // millionths.
        assertEquals(revenue + 2500, CASCore.impressionRevenue)
        view.callToActionView.performClick()
        assertEquals(listOf("ad_impression", "CAS_Impression", "CAS_Mediation Click"), analytics.names())
        agent.disposeAd()
        agent.disposeAd()
        view.callToActionView.performClick()
        assertNull(agent.view)
        // Clicks after dispose log nothing, so the three earlier events stay.
        assertEquals(3, analytics.events.size)

        val empty = load(AdType.Native)
        (empty as NativeListener.NativeAdListener).onAdLoaded(emptyList(), 0)
        assertEquals("No Fill", analytics.events.last().second.getString("msg"))
    }
}
