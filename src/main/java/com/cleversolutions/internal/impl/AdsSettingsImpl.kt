/*
 * In-memory settings with analytics on by default. Remote config only adds test device IDs, so the
 * set becomes the union of local and remote IDs; e.g. {A} plus [A, B] gives {A, B}.
 */
package com.cleversolutions.internal.impl

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.internal.SettingsData

class AdsSettingsImpl : AdsSettings {
    override var testDeviceIDs: Set<String> = emptySet()
    override var mutedAdSounds = false
    private var analyticsCollectionEnabled = true

    override fun getAnalyticsCollectionEnabled() = analyticsCollectionEnabled

    override fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        analyticsCollectionEnabled = enabled
    }

    /** Adds the test devices that the remote config lists. */
    fun applyRemoteConfig(context: Context, settings: SettingsData) {
        testDeviceIDs = testDeviceIDs + settings.testDeviceIDs
    }
}
