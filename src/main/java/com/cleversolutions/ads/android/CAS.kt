/*
 * Process-wide holder of the shared ads settings and the last registered manager, with
 * getSDKVersion returning a fixed version string.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.internal.impl.AdsSettingsImpl
import com.cleversolutions.internal.impl.MediationManagerImpl

object CAS {
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /** The last registered manager. */
    @JvmStatic
    var manager: MediationManagerImpl? = null

    @JvmStatic
    fun getSDKVersion() = "3.9.0"
}
