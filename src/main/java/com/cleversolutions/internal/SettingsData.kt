package com.cleversolutions.internal

import org.json.JSONObject

/** A manager's remote config. The defaults leave every setting as it was. */
class SettingsData(json: JSONObject = JSONObject()) {
    val analyticsFlags = json.optInt("analyticsFlags", 4)
    val priceReducePercent = json.optInt("priceReducePercent", -1)
    val timeout = json.optInt("timeout")
    val testDeviceIDs = json.optJSONArray("testDevices")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
    val gdprApplies = json.optBoolean("gdprApplies")
    val country = json.optString("country")
}
