// Stand-in for the Google Mobile Ads SDK, which is not served from Maven Central: it reaches no ad
// network. An ad unit ID of the form ca-app-pub-<digits>/<digits> fills from the AdMob Network, any
// other fails. It holds only the members that NorsaDex calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int)

class AdValue(val valueMicros: Long, val currencyCode: String)

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

class AdapterResponseInfo(val adSourceId: String)

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    var onPaidEventListener: OnPaidEventListener? = null
    var responseInfo: ResponseInfo? = null
        private set
    private var destroyed = false
    private var impressionPaid = false

    // Answers later on the main looper; a view that is never attached still hears its answer.
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            if (Regex("ca-app-pub-\\d+/\\d+").matches(adUnitId)) {
                responseInfo = ResponseInfo(AdapterResponseInfo("5450213213286189855"))
                impressionPaid = false
                adListener?.onAdLoaded()
            } else {
                adListener?.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID: '$adUnitId'."))
            }
        }
    }

    // A filled view reports one paid impression when it is first shown.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (responseInfo != null && !impressionPaid) {
            impressionPaid = true
            onPaidEventListener?.onPaidEvent(AdValue(1000, "USD"))
        }
    }

    // Destroys the view: it answers no more loads.
    fun destroy() {
        destroyed = true
    }
}
