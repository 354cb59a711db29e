/*
 * CASCore is a process-wide singleton that holds the shared state of the ad SDK: its services,
 * impression counters, network state, active context service and a registry of mediation managers.
 * initialize copies the builder's key, metadata and context service, restores saved counters and
 * privacy data from SdkPrefs, creates the network state manager, then starts the adapters and
 * consent. applyManagerSettings pushes a manager's remote config into the device, settings,
 * analytics, privacy and consent services. postToMainThread holds actions in a queue while the SDK
 * is blocked, and flushMainThreadQueue runs them once it is no longer blocked.
 */
package com.cleversolutions.internal.services

import android.content.Context
import android.os.Build
import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.ErrorLogger
import com.cleversolutions.ads.bidding.LogMessages
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.EventUtils
import com.cleversolutions.internal.consent.ConsentService
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.impl.AdsSettingsImpl
import com.cleversolutions.internal.impl.ManagerBuilderImpl
import com.cleversolutions.internal.impl.MediationManagerImpl
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToLong
import okhttp3.OkHttpClient

/*
    Settings for entire CAS Core Services
 */
object CASCore {
    val activityCallbacks = ActivityLifecycleTracker()
    val consentManager = ConsentService()
    val analyticsReporter = AnalyticsReporter()
    val privacyStore = PrivacyStore()
    val deviceInfo = DeviceInfo()

    /**
     * English symbols keep a dot as the decimal separator in every locale; with at most 6 fraction
     * digits, 1.50 formats as "1.5", 2.0 as "2" and 0.0012345678 as "0.001235".
     */
    val decimalFormat =
        DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).apply {
            maximumFractionDigits = 6
        }
    var impressionDepth = 0
        private set
    /**
     * Revenue is kept in millionths of the reported unit, so a revenue of 0.0025 adds 2500.
     */
    var impressionRevenue = 0L
        private set

    val httpClient = OkHttpClient()

    var networkState: NetworkStateManager = NetworkStateManagerLegacy(null)
        private set
    var sdkKey = ""
        private set
    var isInitialized: Boolean = false
        private set
    var configuredTimeout = 0
        private set
    /**
     * The application gets the lifecycle callbacks only when the old service had no context;
     * otherwise the old LifecycleContextService listener is removed. Setting an equal value does
     * nothing, so the same listener is never added twice.
     */
    var contextService: ContextService = ContextServiceImpl(null, null)
        set(value) {
            if (value != field) {
                if (field.contextOrNull == null) {
                    value.application.registerActivityLifecycleCallbacks(activityCallbacks)
                } else {
                    val lastContext = field as? LifecycleContextService

                    activityCallbacks.listeners.apply {
                        lastContext?.let { remove(it) }
                    }
                }

                field = value

                (value as? LifecycleContextService)?.let {
                    activityCallbacks.listeners.add(it)
                }
            }
        }

    var isNativeDebugMode: Boolean = false
        private set
    internal var stateListener: ReturnToAppTrigger? = null
    var testAdsMode: Boolean? = null
        private set
    var isTestDeviceDetected = false
        private set
    private var picasso: Picasso? = null
    /**
     * Weak references let managers be collected, so getManager returns null for an unknown ID or a
     * collected manager.
     */
    private val managers = ConcurrentHashMap<String, WeakReference<MediationManagerImpl>>()
    private val metadata = ConcurrentHashMap<String, String>()
    /**
     * Holds actions passed to postToMainThread while isBlocked is true, until flushMainThreadQueue
     * runs them.
     */
    private val mainThreadQueue = CASEvent<Runnable>()

    fun getManager(managerID: String): MediationManagerImpl? {
        return managers[managerID]?.get()
    }

    fun applyManagerSettings(manager: MediationManagerImpl) {
        val settings = manager.getRemoteConfig()
        // Only a positive timeout replaces configuredTimeout; zero or a negative value keeps the
        // previous one.
        settings.timeout
            .takeIf { it > 0 }
            ?.let { configuredTimeout = it }

        val context = contextService.context

        deviceInfo.update(context, settings, manager.managerID)

        (CAS.settings as AdsSettingsImpl).applyRemoteConfig(context, settings)

        analyticsReporter.applySettings(settings)
        privacyStore.update(settings)
        consentManager.applyRemoteConfig()
    }

    fun recordImpression(context: Context, revenue: Double) {
        try {
            SdkPrefs.get(context).edit().run {
                // Depth counts every impression, but revenue is added only when it is positive. If
                // the prefs edit throws, the failure is logged, and the in-memory counters may
                // already have changed.
                impressionDepth++
                putInt("prefs_impression_depth", impressionDepth)
                if (revenue > 0) {
                    impressionRevenue += (revenue * 1_000_000.0).roundToLong()
                    putLong("prefs_impression_revenue", impressionRevenue)
                }
                apply()
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessages.prefix("Edit CAS Prefs failed", ": "), "CAS", t)
        }
    }

    fun initialize(builder: ManagerBuilderImpl) {
        // An empty key or empty metadata keeps the earlier values; new metadata is merged in, so a
        // repeated key takes the new value and other keys stay.
        if (builder.getSdkKey().isNotEmpty())
            sdkKey = builder.getSdkKey()
        if (builder.getMetadata().isNotEmpty()) {
            for ((key, value) in builder.getMetadata()) {
                metadata[key] = value
            }
        }
        val service = builder.getContextService()
        if (service != null) {
            contextService = service
        }

        val context = contextService.context

        // Apply SDK Prefs values
        try {
            val prefs = SdkPrefs.get(context)
            prefs.edit().run {
                // Saved values win over the in-memory counters, which are used only when the keys
                // are absent, so counts recorded before initialize are replaced by the stored
                // ones.
                impressionDepth = prefs.getInt("prefs_impression_depth", impressionDepth)
                impressionRevenue = prefs.getLong("prefs_impression_revenue", impressionRevenue)
                privacyStore.restore(prefs, this)
                apply()
            }
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessages.prefix("Edit CAS Prefs failed", ": "), "CAS", t)
        }
        // The manager is created only while the initial legacy manager, which has no context, is
        // still in place, so later calls to initialize keep the existing one.
        if (networkState.getContext() == null) {
            try {
                networkState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    NetworkStateManagerApi21(context, CASHandler.handler)
                else
                    NetworkStateManagerLegacy(context)
            } catch (t: Throwable) {
                ErrorLogger.log(t, LogMessages.prefix("NetworkStateManager", ": "), "CAS", t)
            }
        }
        AdapterRegistry.initialize()
        consentManager.initialize(builder)
    }

    fun registerManager(manager: MediationManagerImpl) {
        CAS.manager = manager
        managers[manager.managerID] = WeakReference(manager)
    }

    /**
     * Main-thread work is held back while the app is in the background or a consent form is
     * showing.
     */
    fun isBlocked(): Boolean {
        return activityCallbacks.isInBackground || consentManager.isShowing()
    }

    fun getStateListener(): ReturnToAppTrigger? {
        return stateListener
    }

    fun setStateListener(listener: ReturnToAppTrigger?) {
        stateListener = listener
    }

    fun setNativeDebugMode(enabled: Boolean) {
        if (isNativeDebugMode != enabled) {
            Log.w("CAS", "Native debug mode changed to $enabled")
            isNativeDebugMode = enabled
            CASHandler.post(::refreshSettings)
        }
    }

    private fun refreshSettings() {
        AdapterRegistry.onDebugModeChanged()
    }

    /**
     * The first call decides the result and stores it in testAdsMode, and later calls return it
     * whatever forcedMode they pass. For example, a first call with forcedMode false on a device
     * listed in testDeviceIDs returns true from then on; a null device ID stores false.
     */
    fun isTestMode(context: Context, forcedMode: Boolean): Boolean {
        testAdsMode?.let { return it }

        // Apply forced Test Mode
        testAdsMode = forcedMode
        if (forcedMode) return true

        val deviceID = deviceInfo.getDeviceId(context) ?: return false

        // Check device is in list for testing
        for (it in CAS.settings.testDeviceIDs) {
            if (deviceID == it) {
                Log.w("CAS", "Test ads mode is activated because your device is listed for testing.")
                testAdsMode = true
                isTestDeviceDetected = true
                break
            }
        }

        if (testAdsMode == false) {
            val message = deviceInfo.getTestDeviceHint()
            Log.i("CAS", message)
            return false
        }

        return true
    }

    /**
     * Blocked actions wait in the queue, connected ones run as described below, and offline ones
     * wait for connectivity in the network state manager. The method returns true in every case.
     */
    fun postToMainThread(action: Runnable): Boolean {
        val enqueued = isBlocked()
        if (enqueued) {
            mainThreadQueue.add(action)
        } else if (networkState.isConnected()) {
            // The fullscreen content on screen runs it when it closes; else it runs on the main
            // thread now.
            val content = FullscreenContent.current
            if (content != null) content.pendingActions.add(action) else CASHandler.post(action)
        } else {
            networkState.runWhenConnected(action)
        }
        return true
    }

    fun getMetadata(key: String): String? {
        return try {
            metadata[key]
        } catch (t: Throwable) {
            ErrorLogger.log(t, LogMessages.prefix("Get CAS Metadata", ": "), "CAS", t)
            null
        }
    }

    /**
     * Built on first use from the application context of the current contextService, then reused.
     */
    fun getPicasso(): Picasso {
        var instance = picasso
        if (instance == null) {
            instance = Picasso.Builder(contextService.context.applicationContext).build()
            picasso = instance
        }
        return instance
    }

    fun flushMainThreadQueue() {
        // While blocked, nothing runs and the actions stay queued for a later call.
        if (!isBlocked()) {
            EventUtils.invokeAll(mainThreadQueue)
        }
    }

    /**
     * initialize does not set this flag; it becomes true only through this call.
     */
    fun setInitialized() {
        isInitialized = true
    }
}
