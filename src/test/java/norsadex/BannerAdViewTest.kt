/*
 * Drives a BannerAdView on Robolectric's main looper, where ad unit IDs of the form
 * ca-app-pub-digits/digits fill and others fail. Each test sets a buffer of one, loads, and then
 * advances time: idle moves only the looper clock, while wait also sleeps real seconds for the
 * refresh timer. Counters on the banner's listener record loads and failures, and destroyed checks
 * whether a view still answers loads.
 */
package norsadex

import android.app.Activity
import android.os.Looper
import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import java.time.Duration

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannerAdViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val banner = BannerAdView(activity, null, 0, 0).also { activity.setContentView(it) }
    private var loaded = 0
    private var failed = 0

    /**
     * The default 150 s refresh rate keeps ads from rotating during a test unless the test lowers
     * it or sets an override.
     */
    private fun configure(refreshRate: Int = 150, overrides: Map<String, Int> = mapOf()) {
        banner.setAdSize(AdSize(320, 50))
        banner.setConfiguration(
            NorsaDexConfig.Builder()
                .setBufferSize(1)
                .setRefreshRate(refreshRate)
                .setRefreshOverrides(overrides)
                .build(),
        )
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() {
                loaded++
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                failed++
            }
        }
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // The refresh timer reads real time, so real seconds pass beside the looper's.
    private fun wait(seconds: Int) = repeat(seconds) {
        Thread.sleep(1000)
        idle(1)
    }

    private fun loadAds(adUnitId: String = "ca-app-pub-1/2") {
        banner.adUnitId = adUnitId
        banner.loadAds(AdRequest.Builder())
        idle(1)
    }

    // A destroyed ad view answers no more loads.
    private fun destroyed(adView: AdView): Boolean {
        val before = loaded
        // Overwrites the view's listener so that any answer would raise loaded; use it only on
        // views the test no longer needs.
        adView.adListener = banner.adListener
        adView.loadAd(AdRequest.Builder().build())
        // idle(0) runs the answer already posted to the looper without moving its clock.
        idle(0)
        return loaded == before
    }

    @Test
    fun loadAdsNeedsAllThreeValuesThenShowsTheFirstAd() {
        banner.adUnitId = "ca-app-pub-1/2"
        banner.setAdSize(AdSize(320, 50))
        banner.loadAds(AdRequest.Builder())
        idle(5)
        assertNull(banner.currentAdView)

        configure()
        loadAds()
        assertTrue(banner.currentAdView!!.isShown)
        // The first load, then the one that refills the buffer.
        assertEquals(2, loaded)
    }

    @Test
    fun theShownAdRotatesAfterTheRefreshRateOnlyWhileVisible() {
        configure(refreshRate = 5)
        loadAds()
        val first = banner.currentAdView!!
        // Six seconds is past the 5 s refresh rate, counted from the first visible tick.
        wait(6)
        val second = banner.currentAdView!!
        assertNotSame(first, second)
        assertTrue(destroyed(first))

        banner.visibility = View.GONE
        // The timer keeps counting while the banner is hidden, but the visibility check holds the
        // swap back; one tick after it becomes visible, the overdue swap happens.
        wait(7)
        assertSame(second, banner.currentAdView)
        banner.visibility = View.VISIBLE
        idle(1)
        assertNotSame(second, banner.currentAdView)
    }

    @Test
    fun anOverrideForTheShownAdsSourceStandsInForTheRefreshRate() {
        // The refresh rate stays at 150, so only the override can bring a swap within six seconds;
        // it is keyed by the source ID that the loaded ads report.
        configure(overrides = mapOf("5450213213286189855" to 5))
        loadAds()
        val first = banner.currentAdView
        wait(6)
        assertNotSame(first, banner.currentAdView)
    }

    @Test
    fun failedLoadsAreHeardAndRetriedAfterGrowingDelays() {
        configure()
        banner.adUnitId = "bad"
        banner.loadAds(AdRequest.Builder())
        idle(0)
        // The first answer fails at once; retries follow after 1 s and then 2 s, so the third
        // failure lands three seconds in.
        assertEquals(1, failed)
        idle(1)
        assertEquals(2, failed)
        idle(1)
        assertEquals(2, failed)
        idle(1)
        assertEquals(3, failed)
    }

    @Test
    fun detachingDestroysTheShownAndBufferedAdsAndStopsLoading() {
        configure()
        loadAds()
        val shown = banner.currentAdView!!
        val buffer = banner.bannerManager!!.buffer
        // Takes the buffered ad to keep a handle on it, then adds and releases it again so that
        // the buffer still holds it when the banner is detached.
        val buffered = runBlocking { buffer.poll()!!.also { buffer.add(it); buffer.release(it) } }

        // Replacing the content detaches the banner; after that no NorsaDex log line may appear,
        // so no load, retry or rotation runs.
        activity.setContentView(View(activity))
        val loads = ShadowLog.getLogsForTag("NorsaDex").size
        idle(10)
        assertEquals(loads, ShadowLog.getLogsForTag("NorsaDex").size)
        assertTrue(destroyed(shown))
        assertTrue(destroyed(buffered))
    }

    @Test
    fun aPaidImpressionOfTheShownAdReachesTheBanner() {
        var paid = 0
        banner.onPaidEventListener = OnPaidEventListener { paid++ }
        configure()
        loadAds()
        // Only the attached ad reports an impression; the buffered one is never attached, so the
        // count is one.
        assertEquals(1, paid)
    }

    @Test
    fun onceOnlyValuesKeepTheirFirstValue() {
        assertThrows(IllegalStateException::class.java) { banner.adUnitId }
        banner.adUnitId = "first"
        banner.adUnitId = "second"
        assertEquals("first", banner.adUnitId)
        val size = AdSize(320, 50)
        banner.setAdSize(size)
        banner.setAdSize(AdSize(300, 250))
        assertSame(size, banner.adSize)
        val config = NorsaDexConfig.Builder().build()
        banner.setConfiguration(config)
        banner.setConfiguration(NorsaDexConfig.Builder().build())
        assertSame(config, banner.configuration)
    }
}
