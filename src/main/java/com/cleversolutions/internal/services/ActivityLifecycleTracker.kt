package com.cleversolutions.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.content.FullscreenAdContent

/**
 * Registered as an [Application.ActivityLifecycleCallbacks] to:
 * - Mark the app as in background 2 s after an activity pauses and start the return-to-app cooldown.
 * - Dispatch [ActivityStateListener] callbacks (resume, destroy) to all registered listeners.
 * - Ask the return-to-app trigger to show an ad when an activity resumes from background.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    val listeners = CASEvent<ActivityStateListener>()

    var isInBackground = false
        private set

    // Pending 'mark background' Job — cancelled when the next activity resumes within 2 s
    private var pendingJob: CASJob? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        FullscreenAdContent.tracker.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // A resume within 2 s of a pause, such as switching activities, cancels the background
        // mark, so no return ad is triggered.
        pendingJob?.cancel()
        pendingJob = null
        CASHandler.post {
            // Dispatch resumed state to all listeners
            var node = listeners.getRoot()
            while (node != null) {
                // The next node is read before the callback, so a listener that removes itself
                // does not break the walk.
                val next = node.getNext()
                try {
                    node.getValue().onActivityResumed(activity)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
            if (isInBackground) {
                // Cleared before the show attempt so one return causes at most one attempt.
                isInBackground = false
                CASCore.stateListener?.tryShowInterstitial(activity)
            }
            CASCore.flushMainThreadQueue()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // After 2 s paused, the app counts as backgrounded and the trigger's 10 s cooldown starts.
        pendingJob = CASHandler.post(2000L) {
            isInBackground = true
            CASCore.stateListener?.setCooldown()
        }
    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        // Skips posting a task when there are no listeners.
        if (listeners.getRoot() == null) return
        CASHandler.post {
            var node = listeners.getRoot()
            while (node != null) {
                val next = node.getNext()
                try {
                    node.getValue().onActivityDestroyed(activity)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
        }
    }
}
