package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Posts work to the main thread, or to one background thread for IO.
 */
object CASHandler {
    val handler = Handler(Looper.getMainLooper())
    private val ioExecutor = Executors.newSingleThreadExecutor { Thread(it, "CAS-IO").apply { isDaemon = true } }

    fun post(action: Runnable) {
        handler.post(action)
    }

    fun post(delayMillis: Long, action: Runnable): CASJob {
        val job = CASJob(action)
        handler.postDelayed(job, delayMillis)
        return job
    }

    fun postIO(action: Runnable) {
        ioExecutor.execute(action)
    }
}

/** A delayed run on the main thread that [cancel] drops while it is still pending. */
class CASJob(private val action: Runnable) : Runnable {
    override fun run() = action.run()

    fun cancel() {
        CASHandler.handler.removeCallbacks(this)
    }
}
