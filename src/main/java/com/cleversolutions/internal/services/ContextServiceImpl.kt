/*
 * Returns the last resumed activity while it is still alive, else the application. A destroyed
 * activity is dropped only if it is the one held, so a newer activity is kept. getContext and
 * getApplication throw IllegalStateException when nothing is available.
 */
package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import java.lang.ref.WeakReference

/** Follows the resumed activity, held weakly, and falls back to the application. */
class ContextServiceImpl(private val app: Application?, activity: Activity?) : LifecycleContextService {
    private var activityRef = WeakReference(activity)

    override fun getContext(): Context = getContextOrNull() ?: throw IllegalStateException("No context")

    override fun getContextOrNull(): Context? = activityRef.get() ?: app

    override fun getApplication(): Application = app ?: throw IllegalStateException("No application")

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activityRef.get() == activity) activityRef = WeakReference(null)
    }
}
