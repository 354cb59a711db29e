/*
 * Holds the single Mintegral adapter and passes it initialization and CASCore's debug flag.
 */
package com.cleversolutions.internal.services

import com.cleversolutions.adapters.mintegral.MintegralAdapter

object AdapterRegistry {
    val mintegral = MintegralAdapter()

    fun initialize() {
        mintegral.initialize()
    }

    fun onDebugModeChanged() {
        mintegral.onDebugModeChanged(CASCore.isNativeDebugMode)
    }
}
