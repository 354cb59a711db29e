package com.cleversolutions.ads

interface AdsSettings {
    /** IDs of the devices that get test ads. */
    var testDeviceIDs: Set<String>
    var mutedAdSounds: Boolean

    fun getAnalyticsCollectionEnabled(): Boolean

    fun setAnalyticsCollectionEnabled(enabled: Boolean)
}
