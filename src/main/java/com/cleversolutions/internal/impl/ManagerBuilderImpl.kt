/*
 * Builds one manager per call. CASCore is initialized with this builder, and the manager is
 * registered and returned at once while its config is fetched from configServer/managerID in the
 * background. When the response arrives, a 200 with valid JSON replaces the default config;
 * anything else is logged and the defaults stay. In both cases the settings are applied and the
 * core is marked initialized, so initialization waits for the fetch to finish but does not need it
 * to succeed.
 */
package com.cleversolutions.internal.impl

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.internal.SettingsData
import com.cleversolutions.internal.services.CASCore
import com.cleversolutions.internal.services.ContextServiceImpl
import com.cleversolutions.internal.services.HttpRequestTask
import com.cleversolutions.internal.services.HttpResponse
import okhttp3.Request

/**
 * Starts a manager: the core is initialized, the manager registered, and its remote config
 * fetched from [configServer] and applied. A failed fetch keeps the defaults.
 */
class ManagerBuilderImpl(
    activity: Activity,
    private val managerID: String,
    private val sdkKey: String,
    private val metadata: Map<String, String>,
    private val configServer: String
) {
    /**
     * Starts with the given activity as the current context and its application as the fallback.
     */
    private val contextService = ContextServiceImpl(activity.application, activity)

    fun getSdkKey() = sdkKey

    fun getMetadata() = metadata

    fun getContextService(): ContextService? = contextService

    fun build(): MediationManagerImpl {
        CASCore.initialize(this)
        val manager = MediationManagerImpl(managerID)
        CASCore.registerManager(manager)
        // The path is the manager ID, e.g. server/demo for ID demo.
        val request = Request.Builder().url("$configServer/$managerID")
        HttpRequestTask(request, object : HttpRequestTask.HttpResponseListener {
            override fun onReceiveHttpResponse(response: HttpResponse) {
                val json = response.parseJson()
                // Both checks are needed: a 200 whose body does not parse also keeps the defaults.
                if (response.code == 200 && json != null) manager.setRemoteConfig(SettingsData(json))
                else Log.w("CAS", "Remote config of $managerID failed: ${response.code} ${response.error ?: ""}")
                CASCore.applyManagerSettings(manager)
                CASCore.setInitialized()
            }
        }).sendAsync()
        return manager
    }
}
