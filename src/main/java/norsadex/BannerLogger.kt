/*
 * Writes debug lines tagged with a banner instance ID and an event name, and drops them whenever
 * BannerAdView's shared enabled flag is false.
 */
package norsadex

import android.util.Log

object BannerLogger {
    enum class LogEvent {
        AdVisible,
        LoadAd,
        LoadAdFailure,
        LoadAdSuccess,
        RotateFailure,
        RotateSuccess,
        Start
    }

    fun log(event: LogEvent, message: String, instanceId: Int) {
        if (BannerAdView.isEnabled().not()) {
            return
        }

        Log.d("NorsaDex", "[ID: $instanceId] [${event.name}] $message")
    }
}
