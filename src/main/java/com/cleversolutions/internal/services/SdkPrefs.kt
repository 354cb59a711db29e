/*
 * Opens one private SharedPreferences file, which every caller of get shares.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.content.SharedPreferences

object SdkPrefs {
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences("cas_sdk_prefs", Context.MODE_PRIVATE)
}
