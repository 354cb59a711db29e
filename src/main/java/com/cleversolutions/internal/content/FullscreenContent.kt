package com.cleversolutions.internal.content

import com.cleversolutions.basement.CASEvent

/** Content that covers the screen. Its pending actions run when it closes. */
abstract class FullscreenContent {
    val pendingActions = CASEvent<Runnable>()

    companion object {
        /** The content on screen. */
        @Volatile
        var current: FullscreenContent? = null
    }
}
