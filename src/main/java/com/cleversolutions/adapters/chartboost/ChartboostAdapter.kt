/*
 * Connects the Chartboost SDK to the CAS mediation framework. It builds banner, interstitial and
 * rewarded agents for it. prepareSettings fills the app ID and signature before initMain applies
 * consent and framework data, then starts the SDK. Success comes back later through the shared
 * AdCallbacks delegate's didInitialize. Interstitial and rewarded agents are registered by
 * location in that delegate's maps, because SDK callbacks carry only a location. Banner agents own
 * their ChartboostBanner and receive its events directly as its listener.
 */
package com.cleversolutions.adapters.chartboost

import android.os.Build
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import com.chartboost.sdk.Privacy.model.CCPA
import com.chartboost.sdk.Privacy.model.GDPR
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.atomic.AtomicBoolean

class ChartboostAdapter : MediationAdapter("Chartboost") {
    /**
     * One delegate serves the whole adapter and is installed as the SDK delegate in initMain. Its
     * agent maps are keyed by location, so a later agent with the same location replaces the
     * earlier one.
     */
    private val delegate = AdCallbacks(this)
    /**
     * Filled by prepareSettings. While it is empty, both isEarlyInit and initMain refuse to start.
     */
    private var appSignature = ""

    override val adapterVersion
        get() = "8.2.1.1"

    override val requiredVersion
        get() = "8.2.1"

    override fun getVersionAndVerify(): String {
        return Chartboost.getSDKVersion()
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent = BannerAgent(
        info.getString("BannerLoc", "Default", "Default")
    )

    override fun initInterstitial(info: MediationInfo): MediationAgent = InterstitialAgent(
        info.getString("InterLoc", "Default", "Default")
    ).also { agent ->
        CASHandler.main {
            // Registration is posted through CASHandler.main. Until that block runs, callbacks for
            // this location find no agent and are dropped.
            delegate.interstitialAgents[agent.location] = agent
        }
    }

    override fun initMain() {
        // Below API 21 (Lollipop), initialization fails at once and the SDK is never touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            onInitialized(false, "Not supported below LOLLIPOP")
            return
        }
        // Depends on prepareSettings having run first. Missing credentials end initialization
        // here.
        if (appID.isEmpty() || appSignature.isEmpty()) {
            onInitialized(false, "App ID not found")
            return
        }
        // Apply user consent data
        val context = contextService.context
        // userConsent 1 sends behavioral GDPR consent and 2 sends non-behavioral consent. Any
        // other value clears the stored "gdpr" entry, so consent from an earlier call does not
        // persist.
        when (settings.userConsent) {
            2 -> Chartboost.addDataUseConsent(context,
                    GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL))
            1 -> Chartboost.addDataUseConsent(context,
                    GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL))
            else -> Chartboost.clearDataUseConsent(context, "gdpr")
        }
        // ccpaStatus 1 opts out of sale and 2 opts in. Any other value clears the "us_privacy"
        // entry.
        when (settings.ccpaStatus) {
            1 -> Chartboost.addDataUseConsent(context,
                    CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE))
            2 -> Chartboost.addDataUseConsent(context,
                    CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE))
            else -> Chartboost.clearDataUseConsent(context, "us_privacy")
        }

        // Setup CAS framework data
        val pluginName = settings.pluginPlatformName
        if (pluginName != null) {
            val pluginVersion = settings.pluginPlatformVersion
            // Only a Unity plugin that also reports a version sends a framework signal. Other
            // plugins send nothing.
            if (pluginVersion != null && pluginName == "Unity") {
                // Send normal signal about framework
                Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, pluginVersion)
            }
        }
        // When the SDK is already running, success is reported immediately. The delegate,
        // mediation info and auto-cache setting below are not applied in that path.
        if (Chartboost.isSdkStarted()) {
            onInitialized(true, "")
            return
        }
        // Success is not reported here. It arrives through AdCallbacks.didInitialize once the SDK
        // finishes starting.
        Chartboost.startWithAppId(context, appID, appSignature)

        // Setup callbacks of events
        Chartboost.setDelegate(delegate)
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationOther,
                Chartboost.getSDKVersion(), CAS.getSDKVersion())
        // With auto-caching off, ads load only through the explicit cache calls in each agent's
        // requestAd. didInitialize turns it off again.
        Chartboost.setAutoCacheAds(false)

        onDebugModeChanged(settings.debugMode)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent = RewardedAgent(
        info.getString("RewardedLoc", "Default", "Default")
    ).also { agent ->
        CASHandler.main {
            delegate.rewardedAgents[agent.location] = agent
        }
    }

    /**
     * Early init is possible only once both credentials are already known, for example after
     * prepareSettings has run.
     */
    override fun isEarlyInit(): Boolean {
        return appID.isNotEmpty() && appSignature.isNotEmpty()
    }

    override fun onDebugModeChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(if (debug) CBLogging.Level.ALL else CBLogging.Level.NONE)
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // Credentials are read only once. Later calls keep the first values. Demo mode uses
        // built-in credentials. Otherwise absent keys give empty strings, which makes initMain
        // fail with "App ID not found".
        if (appID.isEmpty() || appSignature.isEmpty()) {
            if (info.isDemo) {
                appID = "4f7b433509b6025804000002"
                appSignature = "dd2d41b69ac01b80f443f5b6cf06096d457f82bd"
            } else {
                info.readSettings().run {
                    appID = optString("AppID", "")
                    appSignature = optString("AppSignature", "")
                }
            }
        }
    }

    /**
     * Readiness and loading rely on the SDK's rewarded-video cache for this location. Load results
     * arrive through AdCallbacks, not through return values.
     */
    private class RewardedAgent(val location: String) : MediationAgent() {
        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        override fun isAdReady(): Boolean {
            // An ad counts as ready only when the base agent agrees and the SDK reports a cached
            // video. The SDK is queried through checkAdReadyMainThread, which uses
            // isAdReadyMainThread below.
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasRewardedVideo(location)
        }

        override fun requestAd() {
            // An already cached video is reported as loaded without a new cache request. Otherwise
            // the outcome comes later through didCacheRewardedVideo or didFailToLoadRewardedVideo.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                Chartboost.cacheRewardedVideo(location)
            }
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }
    }

    /**
     * Follows the same pattern as RewardedAgent, using the SDK's interstitial cache and the
     * interstitial callbacks.
     */
    private class InterstitialAgent(val location: String) : MediationAgent() {
        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        override fun isAdReady(): Boolean {
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasInterstitial(location)
        }

        override fun requestAd() {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                Chartboost.cacheInterstitial(location)
            }
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }
    }

    /**
     * Each callback looks up its agent by location. A null or unregistered location finds nothing,
     * and the event is dropped.
     */
    private class AdCallbacks(private val adapter: ChartboostAdapter) : ChartboostDelegate() {
        val interstitialAgents = LinkedHashMap<String, InterstitialAgent>()
        val rewardedAgents = LinkedHashMap<String, RewardedAgent>()

        override fun didClickInterstitial(location: String?) {
            interstitialAgents[location]?.onAdClicked()
        }

        override fun didClickRewardedVideo(location: String?) {
            rewardedAgents[location]?.onAdClicked()
        }

        /**
         * Both didClose and didDismiss forward to onAdClosed for the same agent.
         */
        override fun didCloseInterstitial(location: String?) {
            interstitialAgents[location]?.onAdClosed()
        }

        override fun didCloseRewardedVideo(location: String?) {
            rewardedAgents[location]?.onAdClosed()
        }

        override fun didCompleteInterstitial(location: String?) {

        }

        /**
         * The reward amount is ignored. Only completion is forwarded.
         */
        override fun didCompleteRewardedVideo(location: String?, reward: Int) {
            rewardedAgents[location]?.onAdCompleted()
        }

        override fun didDismissInterstitial(location: String?) {
            interstitialAgents[location]?.onAdClosed()
        }

        override fun didDismissRewardedVideo(location: String?) {
            rewardedAgents[location]?.onAdClosed()
        }

        override fun didDisplayInterstitial(location: String?) {
            interstitialAgents[location]?.onAdShown()
        }

        override fun didDisplayRewardedVideo(location: String?) {
            rewardedAgents[location]?.onAdShown()
        }

        override fun didCacheInterstitial(location: String?) {
            interstitialAgents[location]?.onAdLoaded()
        }

        override fun didCacheRewardedVideo(location: String?) {
            rewardedAgents[location]?.onAdLoaded()
        }

        /**
         * NO_AD_FOUND becomes "No Fill" and any other error passes its enum name. For example, a
         * null error passes null as the message.
         */
        override fun didFailToLoadInterstitial(location: String?, error: CBError.CBImpressionError?) {
            interstitialAgents[location]?.onAdFailedToLoad(
                    if (error === CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name)
        }

        override fun didFailToLoadRewardedVideo(location: String?, error: CBError.CBImpressionError?) {
            rewardedAgents[location]?.onAdFailedToLoad(
                    if (error === CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name)
        }

        /**
         * Completes the initialization started in initMain. Auto-caching is disabled again after
         * the SDK is up.
         */
        override fun didInitialize() {
            Chartboost.setAutoCacheAds(false)
            adapter.onInitialized(true, "")
        }

        override fun willDisplayInterstitial(location: String?) {

        }

        override fun willDisplayVideo(location: String?) {

        }
    }

    /**
     * Keeps one FrameLayout container across requests. Each request places a fresh
     * ChartboostBanner in it and caches it. onAdCached reports the result once per banner, and
     * showAd then displays it.
     */
    private class BannerAgent(
        private val location: String
    ) : MediationBannerAgent(), ChartboostBannerListener {
        private val view = FrameLayout(contextService.context)
        private var banner: ChartboostBanner? = null
        /**
         * Set by onAdLoaded and cleared by showAd, so show() runs at most once per load.
         */
        private var loaded = false
        /**
         * Makes only the first onAdCached for the current banner count. It is reset in
         * onDestroyMainThread when that banner is torn down.
         */
        private val cacheHandled = AtomicBoolean(false)

        override fun getView(): FrameLayout {
            return view
        }

        override fun disposeAd() {
            super.disposeAd()
            // destroyMainThread leads to onDestroyMainThread with the old banner as its target.
            destroyMainThread(banner)
            banner = null
        }

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        override fun isAdCached(): Boolean {
            return super.isAdCached() && banner != null
        }

        override fun onAdCached(event: ChartboostCacheEvent?, error: ChartboostCacheError?) {
            // getAndSet handles the flag check and the update in one step, so a repeated cache
            // event for the same banner is ignored.
            if (cacheHandled.getAndSet(true)) return
            if (error == null) {
                onAdLoaded()
                return
            }
            when (error.code) {
                ChartboostCacheError.Code.NO_AD_FOUND -> onAdFailedToLoad("No Fill")
                ChartboostCacheError.Code.BANNER_DISABLED -> {
                    // A disabled placement is reported with an extra 300.0f argument that the
                    // other failures do not pass.
                    onAdFailedToLoad("Disabled", 300.0f)
                    return
                }
                else -> onAdFailedToLoad(error.code.name)
            }
        }

        override fun onAdClicked(event: ChartboostClickEvent?, error: ChartboostClickError?) {
            // A failed click is only logged and never counted as a click.
            if (error == null) onAdClicked() else warning("Click failed: ${error.code.name}")
        }

        override fun onAdLoaded() {
            loaded = true
            super.onAdLoaded()
        }

        override fun onAdShown(event: ChartboostShowEvent?, error: ChartboostShowError?) {
            if (error != null) {
                warning("On Ad Show type: ${error.actionType}, Error: ${error.code.name}")
                // A show error is always logged. It becomes a load failure only when the code is
                // not INTERNAL and the view is visible, and retrying is switched off first.
                if (error.code != ChartboostShowError.Code.INTERNAL && isVisible) {
                    error.shouldRetry = false
                    onAdFailedToLoad("Show failed: ${error.code.name}")
                }
            }
        }

        override fun onDestroyMainThread(target: Any) {
            if (target is ChartboostBanner) {
                // Detaching and removing the banner keeps the container holding at most the
                // current banner.
                target.detachBanner()
                view.removeView(target)
            }
            // Reset whatever the target is, so the next banner's first cache event is handled. The
            // base class then receives the container rather than the target.
            cacheHandled.set(false)
            super.onDestroyMainThread(view)
        }

        override fun onRefreshed(): Float {
            return 10.0f
        }

        override fun onRequestMainThread() {
            // Size index 0 maps to STANDARD, 1 to LEADERBOARD and 2 to MEDIUM. Any other index
            // throws before any view work starts.
            val size = when (loadedSizeIndex) {
                1 -> BannerSize.LEADERBOARD
                0 -> BannerSize.STANDARD
                2 -> BannerSize.MEDIUM
                else -> throw Exception("Wrong size")
            }
            val context = contextService.context
            // The previous banner is destroyed before a new one is added.
            destroyMainThread(banner)
            try {
                val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                params.gravity = Gravity.CENTER_HORIZONTAL
                val myBanner = ChartboostBanner(context, location, size, this)
                // Automatic refresh is off, so new content arrives only through new requests from
                // this agent.
                myBanner.setAutomaticallyRefreshesContent(false)
                view.addView(myBanner, params)

                // Assigned before cache() so the banner is already tracked when onAdCached runs.
                banner = myBanner
                myBanner.cache()
                // onAdCached will be called after successful loaded
            } catch (e: Throwable) {
                // On any failure, the partly built banner is torn down and the error is rethrown
                // to the caller.
                destroyMainThread(banner)
                banner = null
                throw e
            }
        }

        override fun requestAd() {
            // An invalid size stops the request without reporting anything here.
            if (!validateSize()) return
            if (isAdReady()) {
                onAdLoaded()
                return
            } else if (banner != null && !cacheHandled.get()) {
                onAdFailedToLoad("No Fill")
            } else {
                requestMainThread()
            }
            super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            if (loaded) {
                loaded = false
                // The non-null assertion relies on banner being set whenever loaded is true,
                // because onAdLoaded follows a cached banner.
                banner!!.show()
            }
        }
    }
}
