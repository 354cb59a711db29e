/*
 * Robolectric tests of CASCore's shared state. They cover the cached test-mode answer;
 * postToMainThread holding actions while the app is in the background or the consent dialog shows;
 * the native debug flag posted to adapters; and the two-second background mark with its context
 * fallback. They also cover ReturnToAppTrigger, which shows an interstitial on return from the
 * background, and its weak hold on the manager. CASCore is a singleton kept across tests, so the
 * tests reset or overwrite what they rely on: testAdsMode by reflection, contextService, the state
 * listener and CAS.settings.testDeviceIDs.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.CASCore
import com.cleversolutions.internal.services.ContextServiceImpl
import com.cleversolutions.internal.services.ReturnToAppTrigger
import com.cleversolutions.internal.services.SdkPrefs
import com.mbridge.msdk.out.MBridgeIds
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Sets the private testAdsMode back to null so the next isTestMode call works out its answer
     * again.
     */
    private fun resetTestMode() =
        CASCore::class.java.getDeclaredField("testAdsMode").apply { isAccessible = true }.set(CASCore, null)

    @Test
    fun testModeIsForcedOrListedOrHintedAndTheFirstAnswerKept() {
        val activity = newActivity()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        val id = CASCore.deviceInfo.getDeviceId(activity)!!
        resetTestMode()
        // When the ID is not listed and test mode is not forced, the answer is false and a hint
        // with the device ID is logged.
        assertFalse(CASCore.isTestMode(activity, false))
        assertTrue(ShadowLog.getLogsForTag("CAS").any { id in it.msg })
        // The earlier answer is kept, so forcing test mode now still gives false.
        assertFalse(CASCore.isTestMode(activity, true))
        resetTestMode()
        CAS.settings.testDeviceIDs = setOf(id)
        assertTrue(CASCore.isTestMode(activity, false))
        assertTrue(CASCore.isTestDeviceDetected)
        resetTestMode()
        CAS.settings.testDeviceIDs = emptySet()
        assertTrue(CASCore.isTestMode(activity, true))
    }

    @Test
    fun actionsWaitWhileBlockedAndRunOnTheNextResume() {
        val activity = newActivity()
        CASCore.contextService = ContextServiceImpl(activity.application, activity)
        val ran = mutableListOf<String>()
        // In background
        CASCore.activityCallbacks.onActivityPaused(activity)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(CASCore.postToMainThread { ran += "background" })
        // While the consent dialog shows
        startManager("eu", activity)
        assertTrue(CASCore.consentManager.isShowing())
        assertTrue(CASCore.isBlocked())
        assertTrue(CASCore.postToMainThread { ran += "consent" })
        // Button -1 is DialogInterface.BUTTON_POSITIVE. Accepting stores consent 1, which means
        // allowed, under the PrivacyStore key.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick()
        looper.idle()
        assertEquals(1, SdkPrefs.get(activity).getInt("prefs_user_consent", 0))
        // Neither held action ran after the dialog closed. They run only at the next resume, in
        // the order they were posted.
        assertEquals(listOf<String>(), ran)
        CASCore.activityCallbacks.onActivityResumed(activity)
        looper.idle()
        assertEquals(listOf("background", "consent"), ran)
        // The resume emptied the queue, so flushing again runs nothing.
        CASCore.flushMainThreadQueue()
        assertEquals(2, ran.size)

        // Not blocked: handed to the fullscreen content on screen, else run on the main thread
        assertTrue(CASCore.postToMainThread { ran += "main" })
        looper.idle()
        assertEquals("main", ran.last())
        // While a fullscreen content is current, the action joins its pendingActions instead of
        // running.
        val content = object : FullscreenContent() {}
        FullscreenContent.current = content
        assertTrue(CASCore.postToMainThread { ran += "content" })
        FullscreenContent.current = null
        assertNotNull(content.pendingActions.getRoot())
    }

    @Test
    fun nativeDebugModeChangeIsLoggedAndPostedToAdapters() {
        CASCore.setNativeDebugMode(true)
        // The new mode reaches the adapters through a post, so it is visible only after the looper
        // runs.
        assertFalse(AdapterRegistry.mintegral.isDebugMode)
        looper.idle()
        assertTrue(AdapterRegistry.mintegral.isDebugMode)
        assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg == "Native debug mode changed to true" })
        CASCore.setNativeDebugMode(false)
        looper.idle()
        assertFalse(AdapterRegistry.mintegral.isDebugMode)
    }

    @Test
    fun lifecycleMarksBackgroundAfterTwoSecondsAndTellsListeners() {
        val first = newActivity()
        val second = newActivity()
        val service = ContextServiceImpl(first.application, first)
        CASCore.contextService = service
        val tracker = CASCore.activityCallbacks
        tracker.onActivityPaused(first)
        looper.idleFor(Duration.ofMillis(1500))
        // A resume 1.5 s after the pause, by another activity, cancels the background mark and
        // makes that activity the context.
        tracker.onActivityResumed(second)
        looper.idleFor(Duration.ofSeconds(3))
        assertFalse(tracker.isInBackground)
        assertSame(second, service.contextOrNull)
        tracker.onActivityPaused(second)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(tracker.isInBackground)
        // Destroying the current activity makes the service fall back to the application context.
        tracker.onActivityDestroyed(second)
        looper.idle()
        assertSame(first.application, service.contextOrNull)
    }

    @Test
    fun returnToAppShowsAfterCooldownAndSixtySecondsSinceTheLastShow() {
        val activity = newActivity()
        val manager = startManager(activity = activity)
        val callback = RecordingCallback()
        val events = callback.events
        val trigger = ReturnToAppTrigger(manager, callback)
        CASCore.setStateListener(trigger)
        fun loadInterstitial() {
            val ids = MBridgeIds("p", "u", "token")
            manager.loadAd(AdapterRegistry.mintegral.createAgent(AdType.Interstitial, ids, 2.0))
            looper.idle()
        }
        fun leaveAndReturn(awaySeconds: Long) {
            CASCore.activityCallbacks.onActivityPaused(activity)
            looper.idleFor(Duration.ofSeconds(awaySeconds))
            CASCore.activityCallbacks.onActivityResumed(activity)
            looper.idle()
        }
        // Moves time 60 s on, so the minimum time since a last show has passed before the first
        // try.
        looper.idleFor(Duration.ofSeconds(60))
        loadInterstitial()
        // Five seconds away is under the cooldown, so no show happens.
        leaveAndReturn(5)
        assertEquals(listOf<String>(), events)
        // Thirteen seconds away shows the loaded ad, and the stub reports shown, then closed.
        leaveAndReturn(13)
        assertEquals(listOf("shown", "closed"), events)
        // Right after a show, a return does not show again even with an ad loaded.
        loadInterstitial()
        leaveAndReturn(13)
        assertEquals(2, events.size)
        looper.idleFor(Duration.ofSeconds(60))
        // Once the 60 s have passed, skipNext makes the next return show nothing, and the one
        // after that shows.
        trigger.skipNext()
        leaveAndReturn(13)
        assertEquals(2, events.size)
        leaveAndReturn(13)
        assertEquals(listOf("shown", "closed", "shown", "closed"), events)

        // A collected manager detaches the trigger
        var gone: MediationManagerImpl? = MediationManagerImpl("gone")
        val orphan = ReturnToAppTrigger(gone!!, callback)
        gone = null
        // Runs garbage collection until the trigger's weak hold on the manager is cleared.
        while (orphan.manager != null) System.gc()
        CASCore.setStateListener(orphan)
        // With the manager gone, the trigger removes itself as state listener instead of showing.
        orphan.tryShowInterstitial(activity)
        assertNull(CASCore.getStateListener())
    }
}
