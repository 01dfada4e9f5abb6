// Stand-in for the Chartboost SDK 8.2.1: plain, in memory, no network. A cached location holds
// an ad until it is shown; every callback is posted to the main looper.
package com.chartboost.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Events.*
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError.CBImpressionError
import com.chartboost.sdk.Privacy.model.DataUseConsent

object Chartboost {
    enum class CBFramework { CBFrameworkUnity }

    enum class CBMediation { CBMediationOther }

    var started = false
    var delegate: ChartboostDelegate? = null
        private set
    var framework: Pair<CBFramework, String>? = null
    var mediation: List<Any>? = null
        private set
    var autoCacheAds = true
        private set
    var loggingLevel = CBLogging.Level.NONE
        private set
    val dataUseConsents = HashMap<String, DataUseConsent>()
    private val interstitials = HashSet<String>()
    private val rewardedVideos = HashSet<String>()

    fun getSDKVersion() = "8.2.1"

    /**
     * This stub ignores the context, app ID and signature and contacts no server, whereas the real
     * SDK uses them to start a session with Chartboost.
     */
    fun startWithAppId(context: Context, appId: String, appSignature: String) {
        started = true
        post { delegate?.didInitialize() }
    }

    fun isSdkStarted() = started

    fun setDelegate(delegate: ChartboostDelegate) {
        this.delegate = delegate
    }

    fun setMediation(mediation: CBMediation, libraryVersion: String, adapterVersion: String) {
        this.mediation = listOf(mediation, libraryVersion, adapterVersion)
    }

    fun setFramework(framework: CBFramework, version: String) {
        this.framework = framework to version
    }

    fun setAutoCacheAds(autoCacheAds: Boolean) {
        this.autoCacheAds = autoCacheAds
    }

    fun setLoggingLevel(level: CBLogging.Level) {
        loggingLevel = level
    }

    fun addDataUseConsent(context: Context, consent: DataUseConsent) {
        dataUseConsents[consent.privacyStandard] = consent
    }

    fun clearDataUseConsent(context: Context, privacyStandard: String) {
        dataUseConsents.remove(privacyStandard)
    }

    fun hasInterstitial(location: String) = location in interstitials

    fun cacheInterstitial(location: String) = cache(interstitials, location) {
        if (it == null) didCacheInterstitial(location) else didFailToLoadInterstitial(location, it)
    }

    fun showInterstitial(location: String) = show(interstitials, location) {
        willDisplayInterstitial(location)
        didDisplayInterstitial(location)
        didDismissInterstitial(location)
    }

    fun hasRewardedVideo(location: String) = location in rewardedVideos

    fun cacheRewardedVideo(location: String) = cache(rewardedVideos, location) {
        if (it == null) didCacheRewardedVideo(location) else didFailToLoadRewardedVideo(location, it)
    }

    fun showRewardedVideo(location: String) = show(rewardedVideos, location) {
        willDisplayVideo(location)
        didDisplayRewardedVideo(location)
        didCompleteRewardedVideo(location, 1)
        didDismissRewardedVideo(location)
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Here any location caches whenever the SDK is started, so NO_AD_FOUND never occurs; the real
     * SDK asks its servers for an ad and can report no fill.
     */
    private fun cache(ads: MutableSet<String>, location: String,
                      callback: ChartboostDelegate.(CBImpressionError?) -> Unit) {
        val error = if (started) null else CBImpressionError.SESSION_NOT_STARTED
        if (error == null) ads += location
        post { delegate?.callback(error) }
    }

    private fun show(ads: MutableSet<String>, location: String, callbacks: ChartboostDelegate.() -> Unit) {
        if (ads.remove(location)) post { delegate?.callbacks() }
    }
}

/** The SDK's callbacks for interstitial and rewarded video ads, empty for the app to override. */
abstract class ChartboostDelegate {
    open fun didInitialize() {}
    open fun didCacheInterstitial(location: String?) {}
    open fun didFailToLoadInterstitial(location: String?, error: CBImpressionError?) {}
    open fun willDisplayInterstitial(location: String?) {}
    open fun didDisplayInterstitial(location: String?) {}
    open fun didClickInterstitial(location: String?) {}
    open fun didCompleteInterstitial(location: String?) {}
    open fun didDismissInterstitial(location: String?) {}
    open fun didCloseInterstitial(location: String?) {}
    open fun didCacheRewardedVideo(location: String?) {}
    open fun didFailToLoadRewardedVideo(location: String?, error: CBImpressionError?) {}
    open fun willDisplayVideo(location: String?) {}
    open fun didDisplayRewardedVideo(location: String?) {}
    open fun didClickRewardedVideo(location: String?) {}
    open fun didCompleteRewardedVideo(location: String?, reward: Int) {}
    open fun didDismissRewardedVideo(location: String?) {}
    open fun didCloseRewardedVideo(location: String?) {}
}

interface ChartboostBannerListener {
    fun onAdCached(event: ChartboostCacheEvent?, error: ChartboostCacheError?)
    fun onAdShown(event: ChartboostShowEvent?, error: ChartboostShowError?)
    fun onAdClicked(event: ChartboostClickEvent?, error: ChartboostClickError?)
}

/** A banner view of the given size; it tells its listener until it is detached. */
class ChartboostBanner(
    context: Context,
    val location: String,
    val size: BannerSize,
    private var listener: ChartboostBannerListener?
) : View(context) {
    /**
     * This flag is kept but never read, so this banner never refreshes itself, unlike the real
     * one, which reloads its content on a timer while the flag is on.
     */
    private var refreshesContent = true
    var isCached = false
        private set

    init {
        setOnClickListener { Chartboost.post { listener?.onAdClicked(ChartboostClickEvent(location), null) } }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }

    fun setAutomaticallyRefreshesContent(refresh: Boolean) {
        refreshesContent = refresh
    }

    /**
     * This stub fails only when the SDK is not started and uses no network, whereas the real
     * banner downloads an ad and can fail with other codes.
     */
    fun cache() {
        isCached = Chartboost.started
        val error = if (isCached) null else ChartboostCacheError(ChartboostCacheError.Code.SESSION_NOT_STARTED)
        Chartboost.post { listener?.onAdCached(ChartboostCacheEvent(location), error) }
    }

    fun show() {
        if (!isCached) return
        isCached = false
        Chartboost.post { listener?.onAdShown(ChartboostShowEvent(location), null) }
    }

    fun detachBanner() {
        listener = null
    }
}
