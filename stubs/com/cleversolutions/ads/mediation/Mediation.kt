// Stand-in for the mediation host: the plain base classes that an adapter and its agents extend,
// with only what ChartboostAdapter calls. The host part (the example, a test) sets the context,
// the settings and the banner size; every event is logged under the tag "CAS".
package com.cleversolutions.ads.mediation

import android.content.Context
import android.util.Log
import android.view.View
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.FutureTask
import org.json.JSONObject

private const val TAG = "CAS"

/** The Android context that the host hands to adapters and agents. */
object ContextService {
    lateinit var context: Context
}

/** The host's privacy, framework and debug settings. */
class AdsSettings {
    var userConsent = 0
    var ccpaStatus = 0
    var pluginPlatformName: String? = null
    var pluginPlatformVersion: String? = null
    var debugMode = false
}

/** The network's settings as the host got them, and whether the app runs in demo mode. */
class MediationInfo(private val settings: JSONObject, val isDemo: Boolean = false) {
    var loadingMode = 0
        private set

    fun readSettings() = settings

    fun getString(name: String, default: String, demo: String): String =
        if (isDemo) demo else settings.optString(name, default)

    fun setLoadingModeDefault(mode: Int) {
        loadingMode = mode
    }
}

abstract class MediationAdapter(val network: String) {
    val contextService = ContextService
    val settings = AdsSettings()
    var appID = ""
    var isInitialized = false
        private set

    abstract val adapterVersion: String
    abstract val requiredVersion: String
    abstract fun getVersionAndVerify(): String
    abstract fun prepareSettings(info: MediationInfo)
    abstract fun isEarlyInit(): Boolean
    abstract fun initMain()
    abstract fun onDebugModeChanged(debug: Boolean)
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent
    abstract fun initBanner(info: MediationInfo): MediationBannerAgent

    fun onInitialized(success: Boolean, error: String) {
        isInitialized = success
        Log.i(TAG, if (success) "$network initialized" else "$network initialization failed: $error")
    }
}

abstract class MediationAgent {
    val contextService = ContextService
    var isLoaded = false
        private set

    abstract val versionInfo: String

    open fun isAdReady() = isLoaded

    open fun isAdReadyMainThread() = isLoaded

    /** Runs [isAdReadyMainThread] on the main thread and returns its answer. */
    fun checkAdReadyMainThread(): Boolean {
        val task = FutureTask { isAdReadyMainThread() }
        CASHandler.main(task::run)
        return task.get()
    }

    open fun requestAd() {}

    open fun showAd() {}

    open fun disposeAd() {
        isLoaded = false
    }

    open fun onAdLoaded() {
        isLoaded = true
        log("onAdLoaded")
    }

    /** A failed load; [delay], where given, is the seconds the network asks the host to wait. */
    fun onAdFailedToLoad(message: String?, delay: Float = 0f) {
        isLoaded = false
        log(if (delay > 0f) "onAdFailedToLoad: $message, delay $delay" else "onAdFailedToLoad: $message")
    }

    fun onAdShown() = log("onAdShown")

    fun onAdClicked() = log("onAdClicked")

    fun onAdClosed() = log("onAdClosed")

    fun onAdCompleted() = log("onAdCompleted")

    fun warning(message: String) {
        Log.w(TAG, "${javaClass.simpleName}: $message")
    }

    private fun log(event: String) {
        Log.i(TAG, "${javaClass.simpleName}: $event")
    }
}

abstract class MediationBannerAgent : MediationAgent() {
    /** The banner size the host asks for. */
    var loadedSizeIndex = 0
    var isVisible = false
        private set

    abstract fun getView(): View

    open fun isAdCached() = isLoaded

    /** Seconds until the host refreshes the banner. */
    open fun onRefreshed() = 0f

    fun validateSize(): Boolean {
        if (loadedSizeIndex >= 0) return true
        onAdFailedToLoad("No size")
        return false
    }

    /** Runs [onRequestMainThread] on the main thread; what it throws fails the load. */
    fun requestMainThread() = CASHandler.main {
        try {
            onRequestMainThread()
        } catch (e: Throwable) {
            onAdFailedToLoad(e.message)
        }
    }

    abstract fun onRequestMainThread()

    fun destroyMainThread(target: Any?) {
        if (target != null) CASHandler.main { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) {}

    override fun showAd() {
        isVisible = true
    }

    override fun disposeAd() {
        super.disposeAd()
        isVisible = false
    }
}
