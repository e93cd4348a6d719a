/*
 * Shows one BannerAdView as the whole screen, set to hold two ads and rotate them, and writes each
 * load result and paid impression to the log under the tag Example.
 */
package norsadex

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

/** A screen whose content is one banner that buffers two ads and rotates them. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val banner = BannerAdView(this, null, 0, 0)
        // A -DadUnitId system property wins; the fallback has the ca-app-pub-digits/digits form
        // that AdView fills.
        banner.adUnitId = System.getProperty("adUnitId") ?: "ca-app-pub-1234567890123456/1234567890"
        banner.setAdSize(AdSize(320, 50))
        // Ads whose loaded adapter reports this source ID rotate after 8 seconds; all others wait
        // 30.
        banner.setConfiguration(
            NorsaDexConfig.Builder()
                .setBufferSize(2)
                .setRefreshRate(30)
                .setRefreshOverrides(mapOf("5450213213286189855" to 8))
                .build(),
        )
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.i("Example", "Heard: ad loaded.")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.i("Example", "Heard: ad failed to load, code ${error.code}: ${error.message}")
            }
        }
        banner.onPaidEventListener = OnPaidEventListener {
            Log.i("Example", "Heard: paid impression, ${it.valueMicros} micros ${it.currencyCode}.")
        }
        setContentView(banner)
        // Called last: loading does nothing until the unit ID, size and configuration are all set.
        banner.loadAds(AdRequest.Builder())
    }
}
