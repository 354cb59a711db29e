package com.cleversolutions

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.impl.MediationManagerImpl
import configserver.ConfigServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], waiting for the IO thread, for at most 5 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000L
    while (!done() && System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("timed out", done())
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Starts a manager against the config stand-in, as an app does, and waits for its config. */
fun startManager(
    managerID: String = "demo",
    activity: Activity = newActivity(),
    sdkKey: String = "key",
    metadata: Map<String, String> = emptyMap()
): MediationManagerImpl {
    val server = ConfigServer()
    try {
        val manager = ManagerBuilderImpl(activity, managerID, sdkKey, metadata, server.url).build()
        idleUntil { manager.getRemoteConfig().country.isNotEmpty() || managerID == "missing" }
        shadowOf(Looper.getMainLooper()).idle()
        return manager
    } finally {
        server.stop()
    }
}

/** Collects the events that the analytics handler gets, as "name action". */
class RecordingHandler : CASAnalytics.Handler {
    val events = mutableListOf<Pair<String, Bundle>>()

    override fun log(name: String, content: Bundle) {
        events.add(name to content)
    }

    fun names() = events.map { (name, b) -> listOfNotNull(name, b.getString("action")).joinToString(" ") }
}

/** Collects the events of fullscreen shows. */
class RecordingCallback(val events: MutableList<String> = mutableListOf()) : AdCallback {
    override fun onShown() { events += "shown" }
    override fun onShowFailed(message: String) { events += message }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
}
