/*
 * Checks the Chartboost adapter against the in-memory Chartboost classes under Robolectric, mostly
 * through the lines that the host's base classes log under the tag CAS. Agents log each event as
 * "ClassName: event", so events() gives one agent class's events in order. Callbacks posted to the
 * main looper arrive only when idle() runs. Tests either take the full request and show path after
 * start(), or call the delegate or banner listener directly, which delivers a callback at once.
 * The test thread is the main looper's thread, so work passed to CASHandler.main runs at once
 * instead of being posted.
 */
package com.cleversolutions.adapters.chartboost

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.Events.*
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError.CBImpressionError
import com.chartboost.sdk.Privacy.model.CCPA.CCPA_CONSENT
import com.chartboost.sdk.Privacy.model.GDPR.GDPR_CONSENT
import com.cleversolutions.ads.mediation.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChartboostAdapterTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh adapter with default
     * settings.
     */
    private val adapter = ChartboostAdapter()

    @Before
    fun setUp() {
        ContextService.context = RuntimeEnvironment.getApplication()
        // Chartboost is a single object whose fields outlive each test, so the started flag and
        // the framework are reset here; its delegate, consents and cached locations are not reset.
        Chartboost.started = false
        Chartboost.framework = null
    }

    /**
     * The default settings carry both keys that initialization needs, as the missing-key test
     * shows.
     */
    private fun info(json: String = """{"AppID":"a","AppSignature":"s"}""", demo: Boolean = false) =
        MediationInfo(JSONObject(json), demo)

    /** Each test has its own locations, as the SDK stand-in keeps what they hold. */
    private fun at(location: String) = info("""{"InterLoc":"$location","RewardedLoc":"$location","BannerLoc":"$location"}""")

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Returns the message of every line logged under the host's tag, in the order it was logged.
     */
    private fun logs(): List<String> = ShadowLog.getLogsForTag("CAS").map { it.msg }

    /**
     * Keeps the lines that begin with the agent's class name and drops that prefix. For example,
     * "Name: onAdFailedToLoad: No Fill" becomes "onAdFailedToLoad: No Fill", because only the
     * first ": " splits the line. Agents of the same class share a prefix, so their events mix.
     */
    private fun events(agent: MediationAgent) =
        logs().filter { it.startsWith(agent.javaClass.simpleName) }.map { it.substringAfter(": ") }

    /**
     * Brings the adapter to initialized: setUp cleared the started flag, and idle() delivers the
     * posted didInitialize.
     */
    private fun start() {
        adapter.prepareSettings(info())
        adapter.initMain()
        idle()
    }

    @Test
    fun initializationStartsSdkAndReportsFromDidInitialize() {
        adapter.settings.debugMode = true
        adapter.prepareSettings(info())
        assertTrue(adapter.isEarlyInit())
        adapter.initMain()
        // This is still false, because didInitialize is posted and arrives only when idle() runs.
        assertFalse(adapter.isInitialized)
        idle()
        assertTrue(adapter.isInitialized)
        assertTrue(Chartboost.isSdkStarted())
        // The adapter turns off the SDK's auto-caching, and debugMode true gives logging level
        // ALL.
        assertFalse(Chartboost.autoCacheAds)
        assertEquals(CBLogging.Level.ALL, Chartboost.loggingLevel)
    }

    @Test
    fun consentOneTwoAndOtherSetOrClearGdprAndCcpa() {
        adapter.prepareSettings(info())
        // Each value goes to both consent and ccpa. The 0 row also proves that the entries set by
        // the earlier rows are removed rather than kept.
        for ((value, gdpr, ccpa) in listOf(
            Triple(1, GDPR_CONSENT.BEHAVIORAL, CCPA_CONSENT.OPT_OUT_SALE),
            Triple(2, GDPR_CONSENT.NON_BEHAVIORAL, CCPA_CONSENT.OPT_IN_SALE),
            Triple(0, null, null)
        )) {
            adapter.settings.userConsent = value
            adapter.settings.ccpaStatus = value
            adapter.initMain()
            assertEquals(gdpr, Chartboost.dataUseConsents["gdpr"]?.consent)
            assertEquals(ccpa, Chartboost.dataUseConsents["us_privacy"]?.consent)
        }
    }

    @Test
    fun frameworkIsSentOnlyForUnityWithVersion() {
        adapter.prepareSettings(info())
        adapter.settings.pluginPlatformName = "Unity"
        adapter.initMain()
        adapter.settings.pluginPlatformName = "Flutter"
        adapter.settings.pluginPlatformVersion = "3.0"
        adapter.initMain()
        // The framework is null after both calls: Unity without a version sets no framework, and
        // neither does a version without Unity.
        assertNull(Chartboost.framework)
        adapter.settings.pluginPlatformName = "Unity"
        adapter.initMain()
        assertEquals(Chartboost.CBFramework.CBFrameworkUnity to "3.0", Chartboost.framework)
    }

    @Test
    fun missingAppIdOrSignatureFailsInitialization() {
        for (json in listOf("""{"AppSignature":"s"}""", """{"AppID":"a"}""")) {
            // This local adapter shadows the field, so each case starts from a fresh adapter.
            val adapter = ChartboostAdapter()
            adapter.prepareSettings(info(json))
            assertFalse(adapter.isEarlyInit())
            adapter.initMain()
            // A missing signature gives the same App ID message as a missing App ID.
            assertEquals("Chartboost initialization failed: App ID not found", logs().last())
        }
        // This is checked after both cases and shows that neither case started the SDK.
        assertFalse(Chartboost.started)
    }

    @Test
    fun demoModeUsesDemoKeys() {
        // In demo mode MediationInfo.getString returns the demo value, so "{}" is enough and the
        // app ID is the fixed demo ID.
        adapter.prepareSettings(info("{}", demo = true))
        assertEquals("4f7b433509b6025804000002", adapter.appID)
        assertTrue(adapter.isEarlyInit())
    }

    @Test
    fun startedSdkReportsSuccessAtOnce() {
        // When the SDK is already started, initMain reports success at once, with no idle()
        // needed.
        Chartboost.started = true
        adapter.prepareSettings(info())
        adapter.initMain()
        assertTrue(adapter.isInitialized)
    }

    @Test
    fun versionsAreTheSdkVersion() {
        assertEquals("8.2.1", adapter.requiredVersion)
        assertEquals("8.2.1", adapter.getVersionAndVerify())
        // The adapter version is the SDK version followed by at least one further dot-separated
        // part.
        assertTrue(adapter.adapterVersion.startsWith("8.2.1."))
        for (agent in listOf(adapter.initInterstitial(info()), adapter.initRewarded(info()), adapter.initBanner(info())))
            assertEquals("8.2.1", agent.versionInfo)
    }

    @Test
    fun debugModeSwitchesSdkLogging() {
        adapter.onDebugModeChanged(true)
        assertEquals(CBLogging.Level.ALL, Chartboost.loggingLevel)
        adapter.onDebugModeChanged(false)
        assertEquals(CBLogging.Level.NONE, Chartboost.loggingLevel)
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        start()
        val agent = adapter.initInterstitial(at("inter"))
        agent.requestAd()
        idle()
        assertTrue(agent.isAdReady())
        agent.showAd()
        idle()
        // showInterstitial never reports a click, so one is sent by hand after the show's
        // callbacks have run; this is why onAdClicked comes last.
        Chartboost.delegate!!.didClickInterstitial("inter")
        assertFalse(agent.isAdReady())
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdClosed", "onAdClicked"), events(agent))
    }

    @Test
    fun rewardedVideoLoadsShowsCompletesAndCloses() {
        start()
        val agent = adapter.initRewarded(at("rewarded"))
        agent.requestAd()
        idle()
        agent.showAd()
        idle()
        // The order follows the display, complete and dismiss callbacks that showRewardedVideo
        // posts.
        assertEquals(listOf("onAdLoaded", "onAdShown", "onAdCompleted", "onAdClosed"), events(agent))
    }

    @Test
    fun laterAgentAtSameLocationTakesCallbacks() {
        start()
        val first = adapter.initInterstitial(at("same"))
        val second = adapter.initInterstitial(at("same"))
        // This is called directly, so it runs at once. isLoaded is checked instead of events()
        // because both agents share a class name; only the later agent takes the callback.
        Chartboost.delegate!!.didCacheInterstitial("same")
        assertFalse(first.isLoaded)
        assertTrue(second.isLoaded)
    }

    @Test
    fun loadFailuresGiveNoFillOrTheErrorName() {
        start()
        val interstitial = adapter.initInterstitial(at("fail"))
        val rewarded = adapter.initRewarded(at("fail"))
        // Each failure goes to both agents, so each agent logs two lines in this order.
        for (error in listOf(CBImpressionError.NO_AD_FOUND, CBImpressionError.SESSION_NOT_STARTED)) {
            Chartboost.delegate!!.didFailToLoadInterstitial("fail", error)
            Chartboost.delegate!!.didFailToLoadRewardedVideo("fail", error)
        }
        // NO_AD_FOUND becomes No Fill, and any other error is logged by its enum name.
        val failures = listOf("onAdFailedToLoad: No Fill", "onAdFailedToLoad: SESSION_NOT_STARTED")
        assertEquals(failures, events(interstitial))
        assertEquals(failures, events(rewarded))
    }

    @Test
    fun cachedLocationLoadsWithoutNewCacheCall() {
        start()
        val agent = adapter.initRewarded(at("cached"))
        // The first request caches the location, and it stays cached because no show follows.
        agent.requestAd()
        idle()
        agent.requestAd()
        // Two events before idle() show that the second request reported its load at once, from
        // the cached location.
        assertEquals(2, events(agent).size)
        idle()
        // Still two events after idle() shows that the second request posted no cache callback.
        assertEquals(listOf("onAdLoaded", "onAdLoaded"), events(agent))
    }

    @Test
    fun bannerLoadsShowsOncePerLoadAndDisposes() {
        start()
        val agent = adapter.initBanner(at("banner"))
        agent.requestAd()
        idle()
        val view = agent.getView() as ViewGroup
        // Once a banner is requested, the agent's view holds the SDK banner as its first child.
        val banner = view.getChildAt(0) as ChartboostBanner
        assertTrue(agent.isAdCached())
        agent.showAd()
        // The show cleared the banner's cached flag.
        assertFalse(banner.isCached)
        // Caching by hand posts a second onAdCached, which the event list below shows was not
        // logged as another load.
        banner.cache()
        idle()
        agent.showAd()
        // The banner is still cached, so the second showAd did not show it again within the same
        // load.
        assertTrue(banner.isCached)
        banner.performClick()
        idle()
        // The agent asks the host to refresh the banner after 10 seconds.
        assertEquals(10.0f, agent.onRefreshed())
        agent.disposeAd()
        assertEquals(0, view.childCount)
        // The show callbacks and the second cache callback log no events.
        assertEquals(listOf("onAdLoaded", "onAdClicked"), events(agent))
    }

    @Test
    fun bannerSizeIndexPicksSizeOrFailsLoad() {
        start()
        // No idle() is needed because the request runs at once on the main thread. Index 3 creates
        // no banner, so its expected size is null.
        for ((index, size) in listOf(0 to BannerSize.STANDARD, 1 to BannerSize.LEADERBOARD, 2 to BannerSize.MEDIUM, 3 to null)) {
            val agent = adapter.initBanner(at("size"))
            agent.loadedSizeIndex = index
            agent.requestAd()
            assertEquals(size, ((agent.getView() as ViewGroup).getChildAt(0) as ChartboostBanner?)?.size)
        }
        // Only index 3 failed, and because it is the last round, its line is the last one logged.
        assertEquals("BannerAgent: onAdFailedToLoad: Wrong size", logs().last())
    }

    @Test
    fun bannerCacheErrorsMapAndOnlyFirstCallbackCounts() {
        for ((code, event) in listOf(
            ChartboostCacheError.Code.NO_AD_FOUND to "onAdFailedToLoad: No Fill",
            ChartboostCacheError.Code.BANNER_DISABLED to "onAdFailedToLoad: Disabled, delay 300.0",
            ChartboostCacheError.Code.SESSION_NOT_STARTED to "onAdFailedToLoad: SESSION_NOT_STARTED"
        )) {
            val agent = adapter.initBanner(at("errors"))
            (agent as ChartboostBannerListener).onAdCached(null, ChartboostCacheError(code))
            // The agent itself is the banner listener: the error goes first, then this success,
            // which must not count.
            agent.onAdCached(null, null)
            // The last line is still the failure; BANNER_DISABLED also asks the host to wait 300
            // seconds.
            assertEquals(event, logs().last().substringAfter(": "))
            assertFalse(agent.isLoaded)
        }
    }

    @Test
    fun bannerShowErrorFailsLoadOnlyWhenVisibleAndNotInternal() {
        // There is no start() or request, because the listener is called directly and needs no SDK
        // session.
        val agent = adapter.initBanner(at("show"))
        val listener = agent as ChartboostBannerListener
        val hidden = ChartboostShowError(ChartboostShowError.Code.NO_CACHED_AD)
        // Before showAd, the agent does not count a show error as a failed load.
        listener.onAdShown(null, hidden)
        agent.showAd()
        val internal = ChartboostShowError(ChartboostShowError.Code.INTERNAL)
        listener.onAdShown(null, internal)
        listener.onAdClicked(null, ChartboostClickError(ChartboostClickError.Code.INTERNAL))
        val other = ChartboostShowError(ChartboostShowError.Code.NO_CACHED_AD)
        listener.onAdShown(null, other)
        // Errors that do not fail the load keep shouldRetry true, and the one that does fail it
        // has shouldRetry set to false.
        assertTrue(hidden.shouldRetry && internal.shouldRetry)
        assertFalse(other.shouldRetry)
        // warning() logs under the same tag and class prefix, so the filter keeps only the event
        // lines; the one event comes from the NO_CACHED_AD error after showAd.
        assertEquals(listOf("onAdFailedToLoad: Show failed: NO_CACHED_AD"), events(agent).filter { it.startsWith("onAd") })
    }
}
