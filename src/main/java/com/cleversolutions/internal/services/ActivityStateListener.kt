package com.cleversolutions.internal.services

import android.app.Activity
import com.cleversolutions.ads.mediation.ContextService

interface ActivityStateListener {
    fun onActivityResumed(activity: Activity)

    fun onActivityDestroyed(activity: Activity)
}

/** A [ContextService] that follows the activities through [ActivityLifecycleTracker]. */
interface LifecycleContextService : ContextService, ActivityStateListener
