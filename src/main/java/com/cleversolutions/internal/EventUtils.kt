/*
 * Drains a queue of runnables, removing each one before running it, so a throwing action is only
 * logged and actions queued meanwhile also run.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.basement.CASEvent

object EventUtils {
    /** Runs each queued action once and empties the queue. */
    fun invokeAll(event: CASEvent<Runnable>) {
        while (true) {
            val action = event.getRoot()?.getValue() ?: return
            event.remove(action)
            try {
                action.run()
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
        }
    }
}
