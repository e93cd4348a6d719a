/*
 * Hosts one banner ad view inside a frame layout and drives its loading through a BannerManager.
 * Ad size, ad unit ID and configuration are each write-once, and all three must be set before
 * loadAds; otherwise it logs an error and returns. loadAds cancels any earlier manager and
 * schedules a new one. destroy also runs when the view leaves the window: it cancels the manager
 * and destroys the attached ad view.
 */
package norsadex

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class BannerAdView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        /**
         * Shared across all instances and checked by BannerLogger before it writes anything.
         */
        private var enabled = true

        fun isEnabled() = enabled
    }

    var adListener: AdListener? = null

    private var adSizeValue: AdSize? = null

    val adSize: AdSize?
        get() = adSizeValue

    // The ad size can only be set once; later values are ignored.
    fun setAdSize(adSize: AdSize) {
        if (adSizeValue == null) {
            adSizeValue = adSize
        } else {
            Log.w("NorsaDex", "Ignoring new ad size. It can only be set once.")
        }
    }

    private var adUnitIdValue: String? = null

    // The ad unit ID can only be set once; later values are ignored.
    var adUnitId: String
        get() = adUnitIdValue ?: throw IllegalStateException("adUnitId must not be null.")
        set(value) {
            if (adUnitIdValue == null) {
                adUnitIdValue = value
            } else {
                Log.w("NorsaDex", "Ignoring new ad unit ID. It can only be set once.")
            }
        }

    private var configurationValue: NorsaDexConfig? = null

    val configuration: NorsaDexConfig?
        get() = configurationValue

    // The configuration can only be set once; later values are ignored.
    fun setConfiguration(configuration: NorsaDexConfig) {
        if (configurationValue == null) {
            configurationValue = configuration
        } else {
            Log.w("NorsaDex", "Ignoring new configuration. It can only be set once.")
        }
    }

    internal var currentAdView: AdView? = null

    var onPaidEventListener: OnPaidEventListener? = null

    val responseInfo: ResponseInfo?
        get() = currentAdView?.responseInfo

    /**
     * Tags this instance's log lines; identity hashes can collide, so distinct banners may share a
     * value.
     */
    internal var id: Int = System.identityHashCode(this)
    internal var bannerManager: BannerManager? = null

    fun attachAdView(adView: AdView) {
        // Clearing children first keeps at most one ad view in the layout; the replaced view is
        // detached but not destroyed here.
        removeAllViews()
        addView(adView)
        currentAdView = adView
    }

    fun destroy() {
        // The manager is cancelled before the view is destroyed; a second call does nothing
        // because both references are set to null.
        bannerManager?.cancel()
        bannerManager = null

        currentAdView?.destroy()
        currentAdView = null
    }

    fun loadAds(builder: AdRequest.Builder) {
        // The raw backing fields are checked here because the adUnitId getter would throw when the
        // ID is unset.
        if (adUnitIdValue == null || adSizeValue == null || configurationValue == null) {
            Log.e("NorsaDex", "Cannot load ads: Required refresh parameters (adUnitId, adSize, configuration) are not all set.")
            return
        }

        configurationValue?.let { config ->
            BannerLogger.log(
                event = BannerLogger.LogEvent.Start,
                "Ads buffer size: ${config.bufferSize}, " +
                    "Refresh rate: ${config.refreshRate}, " +
                    "Refresh overrides: ${config.refreshOverrides}.",
                instanceId = id,
            )

            // Cancelling the old manager first keeps two managers from running for one banner; the
            // new one gets config.bufferSize, which is 3 with default builder settings.
            bannerManager?.cancel()
            BannerManager(
                context = this,
                configuration = config,
                adRequestBuilder = builder,
            ).also { bannerManager = it }.schedule(config.bufferSize)
        }
    }

    override fun onDetachedFromWindow() {
        // Afterwards the banner has no manager or ad view, so loadAds must be called again if the
        // view is reused.
        destroy()
        super.onDetachedFromWindow()
    }

}
