/*
 * Robolectric test that starts a manager with a key and metadata and checks what the start sets up
 * in CASCore. This covers the network state manager, the adapter, the context service and the
 * lifecycle tracking. It then checks the values taken from the demo remote config and how
 * impressions are counted and saved to SdkPrefs. A second start, for a manager with no config and
 * an empty key, checks that the first start's key, metadata and timeout stay.
 */
package com.cleversolutions

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.services.AdapterRegistry
import com.cleversolutions.internal.services.CASCore
import com.cleversolutions.internal.services.NetworkStateManagerApi21
import com.cleversolutions.internal.services.SdkPrefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startAppliesRemoteConfigAndCountsImpressions() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        // The depth stored before the start is read back by it.
        SdkPrefs.get(activity).edit().putInt("prefs_impression_depth", 5).commit()
        val manager = startManager(activity = activity, sdkKey = "key1", metadata = mapOf("a" to "1"))

        // The start
        assertEquals("key1", CASCore.sdkKey)
        assertEquals("1", CASCore.getMetadata("a"))
        assertEquals(5, CASCore.impressionDepth)
        assertTrue(CASCore.networkState is NetworkStateManagerApi21)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // With no active network, the posted action is held, not run.
        connectivity.setActiveNetworkInfo(null)
        val ran = mutableListOf<String>()
        assertTrue(CASCore.postToMainThread { ran += "online" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), ran)
        // Firing the registered network callbacks posts the flush through the handler, so the
        // action runs on the next idle.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("online"), ran)
        assertTrue(AdapterRegistry.mintegral.isInitialized)
        assertSame(manager, CASCore.getManager("demo"))
        assertSame(manager, CAS.manager)
        assertSame(activity, CASCore.contextService.contextOrNull)
        // A pause followed by 2 s marks the app as in the background, and the resume clears the
        // mark.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(CASCore.activityCallbacks.isInBackground)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(CASCore.activityCallbacks.isInBackground)
        // The remote config of stubs/config/demo.json
        assertTrue(CASCore.isInitialized)
        assertEquals(15, CASCore.configuredTimeout)
        assertEquals("DE", CASCore.deviceInfo.country)
        // The remote config lists this ID, and it is added to the test device IDs.
        assertTrue("5DCE4EC8FDD4C05E26CDF6D057E3105B" in CAS.settings.testDeviceIDs)
        assertEquals(0.8f, CASCore.analyticsReporter.priceFactor)
        // Depth and revenue in millionths, kept in prefs
        CASCore.recordImpression(activity, 0.0025)
        CASCore.recordImpression(activity, 0.0)
        // Both impressions count, even the one with zero revenue: 5 + 2 = 7. Revenue 0.0025
        // becomes 2500 millionths, and the same value is kept in prefs.
        assertEquals(7, CASCore.impressionDepth)
        assertEquals(2500L, CASCore.impressionRevenue)
        assertEquals(2500L, SdkPrefs.get(activity).getLong("prefs_impression_revenue", 0))
        // One Picasso on the application context
        assertSame(CASCore.getPicasso(), CASCore.getPicasso())

        // A later start without key, metadata or config keeps the earlier values
        val second = startManager("missing", activity, sdkKey = "")
        assertEquals("key1", CASCore.sdkKey)
        assertEquals("1", CASCore.getMetadata("a"))
        assertEquals(15, CASCore.configuredTimeout)
        assertSame(second, CAS.manager)
        assertFalse(second.getRemoteConfig().timeout > 0)
    }
}
