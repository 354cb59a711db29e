/*
 * Drives the sample activity through one ad session under Robolectric, against a local config
 * server. The activity builds a manager from the server URL in its intent, loads bids through the
 * Mintegral adapter, adds the banner and native views, and shows the interstitial and rewarded
 * ads. Between steps the test flushes the main looper so that work posted to the main thread can
 * run. It then stops the activity for 61 s of looper time before restarting it. PrintingCallback
 * and the analytics handler print each event, so the printed output is the test's whole result.
 */
package com.cleversolutions.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.CASCore
import com.cleversolutions.internal.services.ReturnToAppTrigger
import com.mbridge.msdk.out.MBridgeIds
import configserver.ConfigServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Prints each event of one fullscreen show. */
class PrintingCallback(private val name: String) : AdCallback {
    /**
     * Each method is reached through FullscreenAdContent, which forwards the agent's show events;
     * the name tells the interstitial, rewarded and return-to-app callbacks apart in the output.
     */
    override fun onShown() = println("$name: shown")
    override fun onShowFailed(message: String) = println("$name: show failed: $message")
    override fun onClicked() = println("$name: clicked")
    override fun onComplete() = println("$name: complete")
    override fun onClosed() = println("$name: closed")
}

/** The sample app's activity: it starts a manager, loads four bids and shows them. */
class SampleActivity : Activity() {
    private lateinit var manager: MediationManagerImpl
    private lateinit var layout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)
        // Set before the manager is built, so every analytics event sent from then on is printed;
        // keys are sorted so the output order is stable, and non-string values print through
        // Bundle.get.
        CASAnalytics.handler = object : CASAnalytics.Handler {
            override fun log(name: String, content: Bundle) =
                println("analytics: $name " + content.keySet().sorted().associateWith { content.getString(it) ?: content.get(it) })
        }
        // The intent must carry the server URL, and the !! throws if it is absent. build() sends
        // the config request asynchronously, so the manager comes back before its remote config is
        // handled.
        manager = ManagerBuilderImpl(this, "demo", "demo-key", mapOf("user_age" to "25"), intent.getStringExtra("server")!!).build()
        // Registers with CASCore a ReturnToAppTrigger bound to this manager; its callback prints
        // under the name return-to-app.
        CASCore.setStateListener(ReturnToAppTrigger(manager, PrintingCallback("return-to-app")))
    }

    /** Loads a bid as an auction hands it over: placement, unit, token and price. */
    fun loadBid(type: AdType, token: String, price: Double, size: AdSize = AdSize(320, 50)): MediationAgent {
        // The placement id is fixed and the unit id is built from the type, e.g. unit-Banner for
        // AdType.Banner; the price becomes the agent's cpm, and the size is used for banner
        // agents.
        val agent = AdapterRegistry.mintegral.createAgent(type, MBridgeIds("placement-1", "unit-$type", token), price, size)
        // loadAd makes the manager the agent's listener before requesting, so a successful load
        // lands in the manager's slot for that type.
        manager.loadAd(agent)
        return agent
    }

    /**
     * Takes the manager's loaded interstitial; with none cached, the callback gets
     * onShowFailed("Ad not ready") at once.
     */
    fun showInterstitial() = manager.showInterstitial(this, PrintingCallback("interstitial"))

    fun showRewarded() = manager.showRewardedAd(this, PrintingCallback("rewarded"))

    fun addView(agent: MediationAgent) {
        // The cast throws ClassCastException for an agent that is not a MediationBannerAgent, so
        // only agents of that kind can be passed here.
        val view = (agent as MediationBannerAgent).view
        println("${agent.getAdType()}: ${view?.javaClass?.simpleName} added, loaded=${agent.isAdCached}")
        layout.addView(view)
    }
}

/** Runs the sample app under Robolectric: `mvn -B test -Dtest=SampleApp`. It asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class SampleApp {
    /**
     * Runs the main looper 50 times with a real 10 ms sleep between runs, giving other threads
     * time to post back, then advances the looper clock by the given seconds so that delayed posts
     * fall due.
     */
    private fun idle(seconds: Long = 0) {
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun run() {
        val server = ConfigServer()
        // setup() takes the activity through create, start and resume, so onCreate has built the
        // manager before the test reads it.
        val controller = Robolectric.buildActivity(SampleActivity::class.java, Intent().putExtra("server", server.url)).setup()
        val app = controller.get()
        idle()
        // Printed after the first idle; the flag shows whether the config response was handled by
        // then.
        println("initialized=${CASCore.isInitialized}, timeout=${CASCore.configuredTimeout}s")
        // There are two interstitial bids; the manager keeps one loaded agent per type, so the one
        // that loads last is the one shown.
        app.loadBid(AdType.Interstitial, "bid-token-1", 2.0)
        app.loadBid(AdType.Rewarded, "bid-token-2", 4.0)
        val banner = app.loadBid(AdType.Banner, "bid-token-3", 0.8)
        val native = app.loadBid(AdType.Native, "bid-token-4", 1.5, AdSize(300, 250))
        app.loadBid(AdType.Interstitial, "", 1.0)
        idle()
        app.addView(banner)
        app.addView(native)
        // The show takes the interstitial out of the manager's slot, so another showInterstitial
        // fails until a new one loads.
        app.showInterstitial()
        idle()
        app.showRewarded()
        idle()
        // Loads a fresh interstitial before the background stay, so one can be cached when the app
        // returns.
        app.loadBid(AdType.Interstitial, "bid-token-5", 2.0)
        println("-- the app goes to the background for 61 s")
        // Pause then stop, and on return start then resume, follow the activity lifecycle order.
        controller.pause().stop()
        // 61 s of looper time while stopped; the banner's 30 s refresh posts fall due within it
        // unless the refresh timer is paused.
        idle(61)
        controller.start().resume()
        idle()
        // Each show adds revenue of cpm / 1000 (e.g. the 2.0 interstitial adds 0.002); the stored
        // total is divided by 1e6 for printing.
        println("impressions=${CASCore.impressionDepth}, revenue=${CASCore.impressionRevenue / 1e6} USD")
        // Stopped last, after all output has been printed.
        server.stop()
    }
}
