/*
 * Keeps AdViews loading in the background and swaps them into the banner on a one-second tick. A
 * load adds a view to the buffer as pending, releases it when it fills, and retries it after
 * growing delays when it fails. The tick shows a ready ad and starts the refresh timer once that
 * ad is visible. After the refresh rate it shows the next ready ad, destroys the old one and loads
 * a replacement.
 */
package norsadex

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads ads into the buffer and rotates them on the banner. Everything runs on the main thread,
 * since views are touched.
 */
internal class BannerManager(
    context: BannerAdView,
    private val configuration: NorsaDexConfig,
    private val adRequestBuilder: AdRequest.Builder,
) {
    private val banner = context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val buffer = AdBuffer()

    // Retries wait 1, 2, 4 … seconds, up to 30 * 4 = 120.
    private val backoff = ExponentialBackoff(30, 4)

    // Pauses by itself while the app is in the background.
    private val timer = BannerLifecycleTimer()
    private var rotation: Job? = null

    // Whether the shown ad has been visible to the user yet.
    private var seen = false

    /**
     * Starts count loads; the rotation loop starts only on the first call, so later calls just top
     * up the buffer.
     */
    fun schedule(count: Int) {
        repeat(count) { scope.launch { load() } }
        if (rotation == null) {
            rotation = scope.launch {
                while (true) {
                    rotate()
                    delay(1000)
                }
            }
        }
    }

    fun cancel() {
        // A fresh scope is needed for the cleanup below, since a launch in the cancelled scope
        // would never run its body.
        scope.cancel()
        timer.stop()
        // Runs at once on the main thread, or once another thread lets go of the buffer.
        CoroutineScope(Dispatchers.Main.immediate).launch { buffer.destroyAll() }
    }

    private suspend fun load() {
        val adView = AdView(banner.context)
        adView.adSize = banner.adSize
        adView.adUnitId = banner.adUnitId
        adView.onPaidEventListener =
            OnPaidEventListener { banner.onPaidEventListener?.onPaidEvent(it) }
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Callbacks launch into scope, so an answer that arrives after cancel is dropped;
                // release accepts only views that were added first.
                scope.launch {
                    buffer.release(adView)
                    log(BannerLogger.LogEvent.LoadAdSuccess, "Ad loaded.")
                    backoff.reset()
                    banner.adListener?.onAdLoaded()
                }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                scope.launch {
                    // Read before grow, so each retry waits the delay in force when it failed, and
                    // the next failure waits twice as long.
                    val seconds = backoff.getCurrent()
                    log(
                        BannerLogger.LogEvent.LoadAdFailure,
                        "Code ${error.code}: ${error.message} Retrying in $seconds s.",
                    )
                    banner.adListener?.onAdFailedToLoad(error)
                    backoff.grow()
                    delay(seconds * 1000L)
                    request(adView)
                }
            }
        }
        // Added before the request so the view is already pending when onAdLoaded releases it.
        buffer.add(adView)
        request(adView)
    }

    private fun request(adView: AdView) {
        log(BannerLogger.LogEvent.LoadAd, "Loading an ad.")
        adView.loadAd(adRequestBuilder.build())
    }

    private suspend fun rotate() {
        if (banner.currentAdView == null) buffer.poll()?.let { show(it) }
        val shown = banner.currentAdView ?: return
        if (!AdVisibilityChecker.isVisibleToUser(shown)) return

        // The first visible tick only starts the timer, so the refresh rate counts from when the
        // ad was first seen, not from when it was attached.
        if (!seen) {
            seen = true
            log(BannerLogger.LogEvent.AdVisible, "Ad seen.")
            timer.start()
            return
        }
        val adSourceId = shown.responseInfo?.loadedAdapterResponseInfo?.adSourceId
        val refreshRate = configuration.refreshOverrides[adSourceId] ?: configuration.refreshRate
        // The timer keeps running while the banner is hidden; the visibility check above only
        // holds the swap back until the ad can be seen again.
        if (timer.getElapsedSeconds() < refreshRate) return

        val next = buffer.poll()
        if (next == null) {
            log(BannerLogger.LogEvent.RotateFailure, "No ad ready; keeping the shown one.")
            return
        }
        // show attaches the new ad and schedules a refill; destroying the old view then stops it
        // from answering further loads.
        show(next)
        shown.destroy()
    }

    private fun show(adView: AdView) {
        banner.attachAdView(adView)
        seen = false
        timer.reset()
        log(BannerLogger.LogEvent.RotateSuccess, "Ad shown.")
        schedule(1)
    }

    private fun log(event: BannerLogger.LogEvent, message: String) {
        BannerLogger.log(event, message, instanceId = banner.id)
    }
}
