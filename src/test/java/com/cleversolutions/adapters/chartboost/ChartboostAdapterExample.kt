/*
 * Runs the Chartboost adapter end to end under Robolectric and takes each input from a JVM system
 * property, falling back to a default when the property is unset. Settings are applied before
 * initMain. The main looper is drained after each step so that posted callbacks arrive. The ad
 * steps run only if initialization succeeded: first an interstitial and a rewarded ad, then a
 * banner that is loaded, shown and disposed.
 */
package com.cleversolutions.adapters.chartboost

import android.os.Looper.getMainLooper
import com.cleversolutions.ads.mediation.*
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The start: does the mediation host's part and prints every event; README gives its inputs. */
@RunWith(RobolectricTestRunner::class)
class ChartboostAdapterExample {
    /**
     * Reads a JVM system property, such as one passed as -Dconsent=2, and returns the default when
     * the property is unset.
     */
    private fun input(name: String, default: String): String = System.getProperty(name, default)

    /**
     * Robolectric keeps posted tasks in the main looper until it is idled, so this call runs them
     * and delivers the SDK callbacks.
     */
    private fun runLooper() = shadowOf(getMainLooper()).idle()

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Set this first, because ContextService.context is lateinit and throws if it is read
        // before being set.
        ContextService.context = RuntimeEnvironment.getApplication()
        val info = MediationInfo(
            JSONObject(input("settings", """{"AppID":"example-app","AppSignature":"example-signature",
                "InterLoc":"Start","RewardedLoc":"Bonus","BannerLoc":"Bottom"}""")),
            input("demo", "false").toBoolean()
        )
        val adapter = ChartboostAdapter()
        // By the mapping the tests check, consent 1 gives GDPR BEHAVIORAL and ccpa 2 gives CCPA
        // OPT_IN_SALE, while 0 clears each consent.
        adapter.settings.userConsent = input("consent", "1").toInt()
        adapter.settings.ccpaStatus = input("ccpa", "2").toInt()
        adapter.settings.debugMode = input("debug", "false").toBoolean()
        println("adapter ${adapter.adapterVersion}, requires SDK ${adapter.requiredVersion}, " +
            "SDK ${adapter.getVersionAndVerify()}")
        adapter.prepareSettings(info)
        println("early init: ${adapter.isEarlyInit()}")
        adapter.initMain()
        runLooper()
        println("initialized: ${adapter.isInitialized}")
        // Initialization fails, for example, when the settings lack AppID or AppSignature, and
        // then no ad is tried.
        if (!adapter.isInitialized) return

        for (agent in listOf(adapter.initInterstitial(info), adapter.initRewarded(info))) {
            agent.requestAd()
            runLooper()
            // An agent is shown only after its posted load callback has arrived and it reports
            // that it is ready.
            if (agent.isAdReady()) agent.showAd()
            runLooper()
        }
        val banner = adapter.initBanner(info)
        // Sizes 0, 1 and 2 pick the standard, leaderboard and medium banners; the test shows that
        // 3 fails the load with Wrong size.
        banner.loadedSizeIndex = input("size", "0").toInt()
        banner.requestAd()
        runLooper()
        banner.showAd()
        runLooper()
        println("banner refresh after ${banner.onRefreshed()} s")
        banner.disposeAd()
        // The count is expected to be 0, because disposeAd removes the banner from the agent's
        // view.
        println("banner views left: ${(banner.getView() as android.view.ViewGroup).childCount}")
    }
}
