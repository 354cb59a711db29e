/*
 * Shows a non-cancelable consent dialog when GDPR applies and no answer is stored, saving 1 for
 * Allow and 2 for Deny. The check runs at initialization and again after remote config. It shows
 * the dialog only for an activity context and only when no dialog is already showing.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.services.CASCore

/**
 * Asks the user for consent where GDPR applies and no answer is stored. While the dialog shows,
 * CASCore counts as blocked.
 */
class ConsentService {
    private var dialog: AlertDialog? = null

    fun initialize(builder: ManagerBuilderImpl) {
        showIfRequired(builder.getContextService()?.contextOrNull)
    }

    fun isShowing() = dialog?.isShowing == true

    fun applyRemoteConfig() {
        showIfRequired(CASCore.contextService.contextOrNull)
    }

    private fun showIfRequired(context: Context?) {
        val privacy = CASCore.privacyStore
        // A userConsent of 0 means no answer yet; any other value skips the dialog.
        if (context !is Activity || isShowing() || !privacy.gdprApplies || privacy.userConsent != 0) return
        dialog = AlertDialog.Builder(context)
            .setMessage("Allow personalized ads?")
            .setPositiveButton("Allow") { _, _ -> privacy.setUserConsent(context, 1) }
            .setNegativeButton("Deny") { _, _ -> privacy.setUserConsent(context, 2) }
            .setCancelable(false)
            .show()
    }
}
