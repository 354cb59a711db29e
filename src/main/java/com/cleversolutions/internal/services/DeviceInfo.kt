package com.cleversolutions.internal.services

import android.content.Context
import android.provider.Settings
import com.cleversolutions.internal.SettingsData
import java.security.MessageDigest

class DeviceInfo {
    /** Country of the device, as the config server of [managerID] saw it. */
    var country = ""
        private set
    var managerID = ""
        private set
    private var deviceId: String? = null

    /** MD5 of the Android ID in upper-case hex, or null when the device has none. */
    fun getDeviceId(context: Context): String? {
        deviceId?.let { return it }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: return null
        val md5 = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
        return md5.joinToString("") { "%02X".format(it) }.also { deviceId = it }
    }

    fun getTestDeviceHint() =
        "To get test ads on this device, add \"$deviceId\" to CAS.settings.testDeviceIDs"

    fun update(context: Context, settings: SettingsData, managerID: String) {
        getDeviceId(context)
        if (settings.country.isNotEmpty()) {
            country = settings.country
            this.managerID = managerID
        }
    }
}
