package com.cleversolutions.ads

/** The app's listener for one fullscreen ad show. */
interface AdCallback {
    fun onShown()

    fun onShowFailed(message: String)

    fun onClicked()

    fun onComplete()

    fun onClosed()
}
