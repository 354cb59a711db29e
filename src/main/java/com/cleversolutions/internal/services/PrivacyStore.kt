package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.internal.SettingsData

/** Whether GDPR applies (remote config) and the user's consent: 0 unknown, 1 allowed, 2 denied. */
class PrivacyStore {
    var gdprApplies = false
        private set
    var userConsent = 0
        private set

    /** Stored values win; an in-memory value whose key is absent is written. */
    fun restore(prefs: SharedPreferences, editor: SharedPreferences.Editor) {
        if (prefs.contains(KEY_CONSENT)) userConsent = prefs.getInt(KEY_CONSENT, 0)
        else editor.putInt(KEY_CONSENT, userConsent)
    }

    fun update(settings: SettingsData) {
        gdprApplies = settings.gdprApplies
    }

    fun setUserConsent(context: Context, consent: Int) {
        userConsent = consent
        SdkPrefs.get(context).edit().putInt(KEY_CONSENT, consent).apply()
    }

    private companion object {
        const val KEY_CONSENT = "prefs_user_consent"
    }
}
